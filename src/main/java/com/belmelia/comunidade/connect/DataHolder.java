/*
 * Handles replies to server requests and acts only on successful ones named "customerinfo",
 * "customerquizes" or "saveprefs". Customer info is saved and its images are extracted. On first
 * use, a survey reply selects every interest and sends them to the server, passing this object as
 * the callback. The "saveprefs" reply then clears the first-time flag. Failed replies are ignored,
 * so the flag stays set and the next survey reply tries again.
 */
package com.belmelia.comunidade.connect;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belmelia.comunidade.application.App;
import com.belmelia.comunidade.globals.Globals;
import com.belmelia.comunidade.listeners.ICommFeedback;
import com.belmelia.comunidade.services.InterestEntry;
import com.belmelia.comunidade.utils.ImageUtils;
import com.belmelia.comunidade.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class DataHolder implements ICommFeedback
{
    public DataHolder()
    {

    }

    @Override
    public void CommCall(String rqst, boolean success, Object data) {
        String response;

        if (success)
        {
            if ("customerinfo".equals(rqst))
            {
                response = (String)data;
                Globals.saveApplication(response);
                ImageUtils.getAllImagesFromXML(ProcessXml.getDocumentFromXmlString(response));

            }

            if ("customerquizes".equals(rqst))
            {
                String sdata = (String)data;
                Globals.saveSurveys(sdata);
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
                // The default is true when the key is absent, so a fresh install takes the
                // first-time branch.
                boolean first_time_setting_interests = settings.getBoolean("first_time_setting_interests", true);
                if (first_time_setting_interests)
                {
                    // Every known interest id is saved, so a first-time user starts with all
                    // interests selected.
                    List<InterestEntry> interests = DataList.getInterests();
                    List<String> interestids = new ArrayList<>();
                    for (InterestEntry entry : interests)
                        interestids.add(entry.getId());
                    PreferencesUtil.saveInterestsIds(App.getAppContext(), interestids);
                    String sfilter = PreferencesUtil.getInterestsFiltered(App.getAppContext());
                    // Passing this routes the "saveprefs" reply back into this method, which ends
                    // the first-time sequence.
                    DataComm.savePrefs(this, PreferencesUtil.getCustomer(App.getAppContext()), sfilter);
                }
            }
            if ("saveprefs".equals(rqst))
            {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
                SharedPreferences.Editor editor = settings.edit();
                // This is cleared only after the server confirms; until then, each survey reply
                // repeats the save.
                editor.putBoolean("first_time_setting_interests", false);
                editor.apply();
            }
        }
    }
}
