/*
 * Caches strings as files under "cachedir" in the app cache directory, one file per key. A key is
 * built by joining request parts with "-" and must be set before readData or writeData is called.
 * The loaded flag records whether the data came from a successful read or from a write.
 */
package com.belmelia.comunidade.cache;

import com.belmelia.comunidade.application.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class CachedData
{
    private String  key;
    private String  data;
    private boolean loaded;

    public CachedData()
    {

    }
    /**
     * Null parts become empty strings, and a separator is added only once the key is non-empty.
     * For example, {"getnews", "MORAQUI", "208049", "0", "10", "N"} gives
     * "getnews-MORAQUI-208049-0-10-N", while (null, "b") gives "b".
     */
    public CachedData(String... args)
    {
        String skey = "";
        for (String key : args)
        {
            if (key == null)
                key = "";
            skey += (skey.length() > 0 ? "-" : "") + key;
        }
        setKey(skey);
    }

    public void setCachedDataArray(String[] args)
    {
        String skey = "";
        for (String key : args)
        {
            if (key == null)
                key = "";
            skey += (skey.length() > 0 ? "-" : "") + key;
        }
        setKey(skey);
    }

    /**
     * Lines are joined with '\n', so a trailing newline is lost. A missing or unreadable file
     * returns whatever was read so far (often "") and sets loaded to false.
     */
    public String readData()
    {
        boolean success = true;
        StringBuffer sb = new StringBuffer();
        File file = new File(App.getAppContext().getCacheDir(), "cachedir");
        file = new File(file, getKey() + ".cache");
        try (BufferedReader li = new BufferedReader(new FileReader(file)))
        {
            String line;
            while ((line = li.readLine()) != null)
            {
                if (sb.length() > 0)
                    sb.append('\n');
                sb.append(line);
            }
        }
        catch (IOException e)
        {
            success = false;
        }
        loaded = success;
        data = sb.toString();
        return data;
    }

    /**
     * The value is kept in memory and loaded is set to true before the file is written, so a
     * failed write still reports it as loaded. An existing file is overwritten, using the default
     * charset.
     */
    public void writeData(String value)
    {
        setData (value);
        File dir = new File(App.getAppContext().getCacheDir(), "cachedir");
        File file = new File(dir, getKey() + ".cache");
        // mkdir creates only this one level, because the cache directory itself already exists.
        if (!dir.exists())
            dir.mkdir();
        try (FileOutputStream os = new FileOutputStream(file))
        {
            os.write(value.getBytes());
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
    }

    private void setData(String value)
    {
        data = value;
        loaded = true;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isLoaded() {
        return loaded;
    }
}
