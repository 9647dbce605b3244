package com.belmelia.comunidade.data;

/**
 * One interest area code and whether the user checked it (1) or not (0).
 */
public class Interest {
    private String codigo;
    private int checked;

    public Interest(String codigo, int checked) {
        this.codigo = codigo;
        this.checked = checked;
    }

    public String getCodigo() { return codigo; }
    public int getChecked() { return checked; }
    public void setChecked(int checked) { this.checked = checked; }
}
