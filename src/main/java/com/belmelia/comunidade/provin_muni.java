/*
 * Supplies Angola's provinces and their municipalities as fixed string tables for a two-level
 * selection. Callers show `provincias`, then pass the chosen entry to `getHardCodedArray` to get
 * that province's municipalities. Matching is by exact string, so each `provincias` entry and its
 * case label must stay spelled identically. No state changes after class loading, and the calls
 * need no set order.
 */
package com.belmelia.comunidade;

/**
 * Holds only static data and one static lookup, so nothing needs an instance.
 */
public class provin_muni
{
    /**
     * Index 0 is a prompt, not a province: 19 entries in all, 18 provinces after it. Each entry
     * also appears as a case label below, so a selected item always maps to a real list.
     */
    public static String[] provincias =
            {
                    "---Selecione uma Província---",
                    "Bengo",
                    "Benguela",
                    "Bié",
                    "Cabinda",
                    "Cuando Cubango",
                    "Cuanza-Norte",
                    "Cuanza-Sul",
                    "Cunene",
                    "Huambo",
                    "Huíla",
                    "Luanda",
                    "Lunda-Norte",
                    "Lunda-Sul",
                    "Malanje",
                    "Moxico",
                    "Namibe",
                    "Uíge",
                    "Zaire"
            };

    /**
     * Returned for the prompt entry, so the dependent list still has a single prompt item instead
     * of being empty or showing "error".
     */
    private static String[] municipio_select = {"---Selecione um Município---"};
    /**
     * Each array holds one province's municipalities. Only the switch decides which array goes
     * with which province; the field names and declaration order do not.
     */
    private static String[] municipio_Bengo = {"Ambriz","Bula-Atumba","Dande","Dembos","Nambuangongo","Pango Aluquém"};
    private static String[] municipio_Benguela = {"Balombo","Baía Farta","Benguela","Bocoio","Caimbambo","Catumbela","Chongoroi","Cubal","Ganda","Lobito"};
    private static String[] municipio_Bie = {"Andulo","Camacupa","Catabola","Chinguar","Chitembo","Cuemba","Cuito","Cunhinga","Nharêa"};
    private static String[] municipio_Cabinda = {"Belize","Buco Zau","Cabinda","Cacongo"};
    private static String[] municipio_Cunene = {"Cahama","Cuanhama","Curoca","Cuvelai","Namacunde","Ombandja"};
    private static String[] municipio_Huambo = {"Bailundo","Cachiungo","Caála","Chicala-Choloanga","Chinjenje","Ecunha","Huambo","Londuimbali","Longonjo","Mungo","Ucuma"};
    private static String[] municipio_huila = {"Caconda","Cacula","Caluquembe","Chibia","Chicomba","Chipindo","Cuvango","Gambos","Humpata","Jamba","Lubango","Matala","Quilengues","Quipungo"};
    private static String[] municipio_cuanNorte = {"Ambaca","Banga","Bolongongo","Cambambe","Cazengo","Golungo Alto","Ngonguembo","Lucala","Quiculungo","Samba Cajú"};
    private static String[] municipio_cuanSul = {"Amboim","Cassongue","Cela","Conda","Ebo","Libolo","Mussende","Porto Amboim","Quibala","Quilenda","Seles","Sumbe"};
    private static String[] municipio_luanda = {"Belas","Cacuaco","Cazenga","Icolo e Bengo","Kilamba Kiaxi","Luanda","Quiçama","Talatona","Viana"};
    private static String[] municipio_lundaNorte = {"Cambulo","Capenda Camulemba","Caungula","Chitato","Cuango","Cuilo","Lubalo","Lucapa","Lóvua","Xá Muteba"};
    private static String[] municipio_lundaSul = {"Cacolo","Dala","Muconda","Saurimo"};
    private static String[] municipio_malanje = {"Cacuso","Cahombo","Calandula","Cambundi Catembo","Cangandala","Kiwaba Nzoji","Kunda dya Baze","Luquembo","Malanje","Marimba","Massango","Mucari","Quela","Quirima"};
    private static String[] municipio_moxico = {"Alto Zambeze","Bundas","Camanongue","Cameia","Luacano","Luau","Luchazes","Léua","Moxico"};
    private static String[] municipio_namibe = {"Bibala","Camucuio","Moçamedes","Tômbwa","Virei"};
    private static String[] municipio_uige = {"Alto Cauale","Ambuíla","Bembe","Buengas","Bungo","Damba","Dange-Quitexe","Maquela do Zombo","Milunga","Mucaba","Negage","Pombo","Puri","Quimbele","Songo","Uíge"};
    private static String[] municipio_zaire = {"Cuimba","Mbanza Kongo","Nzeto","Nóqui","Soyo","Tomboco"};
    /**
     * Declared last although "Cuando Cubango" is fifth in `provincias`. Its pairing comes only
     * from the case label in the switch.
     */
    private static String[] municipio_Cuando = {"Calai","Cuangar","Cuchi","Cuito Cuanavale","Dirico","Mavinga","Menongue","Nancova","Rivungo"};

    /**
     * Looks up the municipality array for a province label by matching the whole string. For
     * example, "Cabinda" yields a 4-element array starting with "Belize". An unknown label yields
     * a one-element array holding "error", and the method never returns null.
     */
    public static String[] getHardCodedArray(String str) {
        String[] municipios;
        // A String switch compares with `equals`, so the match is case- and accent-sensitive:
        // "Bie" without the accent falls to the default. A null argument makes the switch throw
        // NullPointerException.
        switch (str) {
            case "---Selecione uma Província---":
                // The prompt label has its own case so that choosing the placeholder is not
                // treated as an error.
                municipios = municipio_select;
                break;
            case "Bengo":
                municipios = municipio_Bengo;
                break;
            case "Benguela":
                municipios = municipio_Benguela;
                break;
            case "Bié":
                municipios = municipio_Bie;
                break;
            case "Cabinda":
                municipios = municipio_Cabinda;
                break;
            case "Cuando Cubango":
                municipios = municipio_Cuando;
                break;
            case "Cuanza-Norte":
                municipios = municipio_cuanNorte;
                break;
            case "Cuanza-Sul":
                municipios = municipio_cuanSul;
                break;
            case "Cunene":
                municipios = municipio_Cunene;
                break;
            case "Huambo":
                municipios = municipio_Huambo;
                break;
            case "Huíla":
                municipios = municipio_huila;
                break;
            case "Luanda":
                municipios = municipio_luanda;
                break;
            case "Lunda-Norte":
                municipios = municipio_lundaNorte;
                break;
            case "Lunda-Sul":
                municipios = municipio_lundaSul;
                break;
            case "Malanje":
                municipios = municipio_malanje;
                break;
            case "Moxico":
                municipios = municipio_moxico;
                break;
            case "Namibe":
                municipios = municipio_namibe;
                break;
            case "Uíge":
                municipios = municipio_uige;
                break;
            case "Zaire":
                municipios = municipio_zaire;
                break;
            default:
                // A new array is built on each miss. Callers see "error" as an ordinary list item,
                // not as an exception.
                municipios = new String[]{"error"};
                break;
        }
        // Each matched case returns the stored static array itself, not a copy. Writing into the
        // result changes what later calls for that province return.
        return municipios;
    }
}
