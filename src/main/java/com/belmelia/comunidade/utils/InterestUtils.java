/*
 * Reconciles the interest list stored in preferences with a list of entries from the server. Each
 * entry keeps its stored Interest, with its checked flag, when one has the same code. Otherwise it
 * becomes a new Interest with checked set to 1. Stored interests with no matching entry are
 * dropped. The result is written back in entry order through PreferencesUtil.saveInterests.
 */
package com.belmelia.comunidade.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belmelia.comunidade.data.Interest;
import com.belmelia.comunidade.services.InterestEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class InterestUtils {
    public static void setupEntrySet(List<InterestEntry> entrySet, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        List<Interest> interestsLocal = PreferencesUtil.getInterests(context);
        List<Interest> interestsUpdated = new ArrayList<>();

        for (InterestEntry entry : entrySet) {
            boolean contains = false;
            for (Interest i : interestsLocal) {
                // Objects.equals matches the stored code against the entry id without throwing
                // when either one is null.
                if (Objects.equals(i.getCodigo(), entry.getId())) {
                    contains = true;
                    interestsUpdated.add(i);
                    break;
                }
            }
            // For example, stored "a=0" with entries a and b gives a=0 and b=1.
            if (!contains) interestsUpdated.add(new Interest(entry.getId(), 1));
        }

        PreferencesUtil.saveInterests(context, interestsUpdated);

        String customerId = PreferencesUtil.getCustomer(context);
        String interests = null;

        for (Interest interest : interestsUpdated) {
            if (interest.getChecked() == 0) continue;
            if (interests == null) interests = interest.getCodigo() + "";
            else interests = interests + "," + interest.getCodigo();
        }
    }
}
