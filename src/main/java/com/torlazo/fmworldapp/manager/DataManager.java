/*
 * Holds the app's shared in-memory catalog state in one eagerly created instance: bundles,
 * languages, categories, several radio lists, the current selections, paging flags, polls and the
 * theme flag. Screens read and replace these lists through getters and setters; most setters swap
 * the list reference, while setRadios, addRadiosCurrentArrayRadios and setRadioOnAir add to the
 * existing list. The recently played list lives both in memory and as JSON in preferences, and
 * setCurrentRadio feeds addRecentRadio, which reorders the memory list and rewrites the stored
 * copy. updateCurrentArrayOfMedia rebuilds the player's MusicLibrary from one of the radio lists,
 * and a listener list fans out metadata strings.
 */
package com.torlazo.fmworldapp.manager;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.torlazo.fmworldapp.interfaces.MetadataListener;
import com.torlazo.fmworldapp.objects.api.BundleObject;
import com.torlazo.fmworldapp.objects.api.CategoryObject;
import com.torlazo.fmworldapp.objects.api.LanguageObject;
import com.torlazo.fmworldapp.objects.api.PollObject;
import com.torlazo.fmworldapp.objects.api.Radio;
import com.torlazo.fmworldapp.objects.api.Stream;
import com.torlazo.fmworldapp.player_core.service.contentcatalogs.MusicLibrary;
import com.torlazo.fmworldapp.player_core.utils.RadioInAppState;
import com.torlazo.fmworldapp.utils.AppSection;
import com.torlazo.fmworldapp.utils.CoolFunctions;
import com.torlazo.fmworldapp.utils.FirebaseManager;
import com.shawnlin.preferencesmanager.PreferencesManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class DataManager {
    public static final String TAG = "DATA_MANAGER";
    /**
     * Created when the class loads; with the private constructor, getInstance always returns this
     * same object.
     */
    private static  final DataManager mInstance = new DataManager();

    private ArrayList<BundleObject> bundles = new ArrayList<>();
    private ArrayList<LanguageObject> languages = new ArrayList<>();
    private ArrayList<CategoryObject> categories = new ArrayList<>();
    private ArrayList<Radio> radiosTV = new ArrayList<>();
    private ArrayList<Radio> radios = new ArrayList<>();
    private ArrayList<Radio> recentRadios = new ArrayList<>();
    /**
     * The list the player library is built from in the NORMAL state; paging appends to it through
     * addRadiosCurrentArrayRadios.
     */
    private ArrayList<Radio> currentArrayOfRadio = new ArrayList<>();
    private ArrayList<Radio> sponsoredRadios = new ArrayList<>();
    private ArrayList<Radio> specialRadios = new ArrayList<>();
    private ArrayList<Radio> searchedRadios = new ArrayList<>();
    private BundleObject currentBundle;
    private LanguageObject currentLanguage;
    private CategoryObject currentCategory;
    private Radio currentRadio;
    private Radio currentRadioTV;
    public AppSection currentAppSection;

    /**
     * pageNumber starts at 0 and canLoadMore at true; this class changes them only through their
     * setters.
     */
    private int pageNumber;
    private boolean canLoadMore = true;
    ArrayList<PollObject> activePolls = new ArrayList<>();
    private boolean darkThemeActive = false;
    private ArrayList<Radio> onAirRadios = new ArrayList<>();

    /**
     * Holds each listener at most once, guarded by registerMetadataUpdate.
     */
    private ArrayList<MetadataListener> mMetadataListeners = new ArrayList<>();

    /**
     * Preferences key under which the recent list is stored as a JSON array.
     */
    private static final String RECENT_RADIOS = "RECENT_RADIOS";

    private DataManager() {

    }

    public static DataManager getInstance() {
        return mInstance;
    }

    public AppSection getCurrentAppSection() {
        return currentAppSection;
    }

    public void setCurrentAppSection(AppSection currentAppSection) {
        this.currentAppSection = currentAppSection;
    }

    public ArrayList<BundleObject> getBundles() { return bundles; }
    public void setBundles(ArrayList<BundleObject> bundles) { this.bundles = bundles; }

    public BundleObject getCurrentBundle() {
        return currentBundle;
    }

    public void setCurrentBundle(BundleObject currentBundle) {
        this.currentBundle = currentBundle;
    }

    /**
     * Linear scan that returns the first bundle with the id, or null when none matches; the other
     * ById lookups work the same way on their own lists.
     */
    public BundleObject getBundlesById(int id) {
        for (BundleObject bundleObject : this.bundles)
            if (bundleObject.getId() == id) return bundleObject;
        return null;
    }

    public ArrayList<LanguageObject> getLanguages() {
    return languages;
}
    public void setLanguages(ArrayList<LanguageObject> languages) { this.languages = languages; }

    public LanguageObject getCurrentLanguage() {
        return currentLanguage;
    }

    public void setCurrentLanguage(LanguageObject currentLanguage) {
        this.currentLanguage = currentLanguage;
    }

    public LanguageObject getLanguageById(int id) {
        for (LanguageObject languageObject : this.languages)
            if (languageObject.getId() == id) return languageObject;
        return null;
    }

    public LanguageObject getLanguageByDescription(String description) {
        for (LanguageObject languageObject : this.languages) {
            // getDescription must not be null for any language scanned before a match, since
            // equals is called on it.
            if (languageObject.getDescription().equals(description)) {
                return languageObject;
            }
        }
        return null;
    }

    public ArrayList<CategoryObject> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<CategoryObject> categories) {
        this.categories = categories;
    }

    public CategoryObject getCurrentCategory() {
        return currentCategory;
    }

    /**
     * currentCategory must be non-null, as getId is called on it. The id is compared against three
     * event constants in turn, and each match logs its own impression event through
     * FirebaseManager; an id matching none only stores the category.
     */
    public void setCurrentCategory(CategoryObject currentCategory, Context context) {
        this.currentCategory = currentCategory;
        if(currentCategory.getId().equals(FirebaseManager.CATEGORY_EVENTS.TT.toString())) {
            FirebaseManager.getInstance(context).LogEvents(FirebaseManager.FIREBASE_KEY.Home_All_impression);
        }
        if(currentCategory.getId().equals(FirebaseManager.CATEGORY_EVENTS.RV.toString())) {
            FirebaseManager.getInstance(context).LogEvents(FirebaseManager.FIREBASE_KEY.Home_VisualRadio_impression);
        }
        if(currentCategory.getId().equals(FirebaseManager.CATEGORY_EVENTS.WO.toString())) {
            FirebaseManager.getInstance(context).LogEvents(FirebaseManager.FIREBASE_KEY.Home_World_impression);
        }
    }

    public CategoryObject getCategoryById(String id) {
        for (CategoryObject categoryObject : this.categories)
            if (categoryObject.getId().equals(id)) return categoryObject;
        return null;
    }

    public ArrayList<Radio> getRadiosTV() {
        return radiosTV;
    }

    public void setRadiosTV(ArrayList<Radio> radiosTV) {
        this.radiosTV = radiosTV;
    }

    public Radio getCurrentRadioTV() {
        return currentRadioTV;
    }

    public void setCurrentRadioTV(Radio currentRadioTV) {
        this.currentRadioTV = currentRadioTV;
    }

    /**
     * getId is unboxed for ==, so a radio with a null id in the list throws a NullPointerException
     * before later entries are reached.
     */
    public Radio getRadioTVById(int id) {
        for (Radio radio : this.radiosTV) {
            if (radio.getId() == id) return radio;
        }
        return null;
    }

    public ArrayList<Radio> getRadios() {
        return radios;
    }

    public void setRadios(ArrayList<Radio> radios) {
        // Appends to the existing list rather than replacing it, so calling it twice with the same
        // 10 radios leaves 20 entries, and lists returned earlier by getRadios see the additions.
        this.radios.addAll(radios);
    }

    public Radio getCurrentRadio() {
        return currentRadio;
    }

    public void setCurrentRadio(Radio currentRadio) {
        // A null radio is ignored, which keeps the previous current radio and leaves the recent
        // list untouched.
        if (currentRadio != null) {
            this.currentRadio = currentRadio;
            addRecentRadio(currentRadio);
        }
    }

    public Radio getRadioById(int id) {
        for (Radio radio : this.radios) {
            if (radio.getId() == id) return radio;
        }
        return null;
    }

    public ArrayList<Radio> getRecentRadios() {
        // An empty memory list is refilled from preferences by replacing the reference; if the
        // stored list is also empty, the memory list stays empty and is read again on the next
        // call.
        if (recentRadios.size() == 0) {
            recentRadios = getRecentRadiosChached();
        }
        return recentRadios;
    }

    public void setrecentRadios(ArrayList<Radio> recentRadios) {
        this.recentRadios = recentRadios;
    }

    /**
     * Scans only the memory list, which may still be empty if getRecentRadios has not loaded it
     * yet.
     */
    public Radio getRecentRadioById(int id) {
        for (Radio radio : this.recentRadios) {
            if (radio.getId() == id) return radio;
        }
        return null;
    }

    public void addRecentRadio(Radio radio) {
        if (radio != null) {
            // Both branches end with the radio at index 0; an existing match is removed first so
            // it never appears twice. CoolFunctions.containsValue and removeValue decide equality.
            // For example, [A, B, C] with B becomes [B, A, C].
            if (!CoolFunctions.containsValue(recentRadios, radio))
                recentRadios.add(0, radio);
            else {
                CoolFunctions.removeValue(recentRadios, radio);
                recentRadios.add(0, radio);
            }

            // Applies the same move-to-front to the stored list, which is read fresh from
            // preferences, so the two copies can differ if the memory list was replaced through
            // setrecentRadios.
            setRadioRecent(radio, true);
        }
    }

    public void removeRecentRadio(Radio radio) {
        // Only a radio found in the memory list is also removed from the stored copy; one present
        // only in preferences stays stored.
        if (CoolFunctions.containsValue(recentRadios, radio)) {
            CoolFunctions.removeValue(recentRadios, radio);
            setRadioRecent(radio, false);
        }
    }

    public static void  clearRadioRecent() {
        PreferencesManager.remove(RECENT_RADIOS);
    }

    /**
     * Writes the whole list as Gson JSON, replacing whatever was stored.
     */
    public static void setRadiosRecent(ArrayList<Radio> arrayList) {
        clearRadioRecent();
        Gson gson = new Gson();
        String recentRadiosString = gson.toJson(arrayList);
        PreferencesManager.putString(RECENT_RADIOS, recentRadiosString);
    }

    public static void setRadioRecent(Radio radio, boolean isRecent) {
        // Static, so it works only on the stored JSON and never touches the instance's in-memory
        // list.
        ArrayList<Radio> recentRadiosList = getRecentRadiosChached();
        if (isRecent) {
            if (CoolFunctions.containsValue(recentRadiosList, radio)) CoolFunctions.removeValue(recentRadiosList, radio);
            recentRadiosList.add(0,radio);
        } else {
            if (CoolFunctions.containsValue(recentRadiosList, radio)) CoolFunctions.removeValue(recentRadiosList, radio);
        }
        Gson gson = new Gson();
        String recentRadiosString = gson.toJson(recentRadiosList);
        PreferencesManager.putString(RECENT_RADIOS, recentRadiosString);
    }

    public static ArrayList<Radio> getRecentRadiosChached() {
        String jsonRecent = PreferencesManager.getString(RECENT_RADIOS);
        ArrayList<Radio> arrayList = new ArrayList<Radio>();
        int i;

        try {
            // Each entry must have id, name, image_url and a non-empty streams array. Only the
            // first stream's url and its optional is_sponsored flag are kept, so any further
            // streams are dropped on reload.
            JSONArray jsonArray = new JSONArray(jsonRecent);

            for (i = 0; i < jsonArray.length(); i++) {
                JSONObject radioJson =jsonArray.getJSONObject(i);
                Radio radio = new Radio();
                radio.setId(radioJson.getInt("id"));
                radio.setName(radioJson.getString("name"));
                radio.setImageUrl(radioJson.getString("image_url"));

                ArrayList<Stream> streamArrayList = new ArrayList<>();
                Stream stream = new Stream();
                stream.setUrl(radioJson.getJSONArray("streams").getJSONObject(0).getString("url"));
                if (radioJson.getJSONArray("streams").getJSONObject(0).has("is_sponsored"))
                    stream.setIsSponsored(radioJson.getJSONArray("streams").getJSONObject(0).getBoolean("is_sponsored"));

                streamArrayList.add(stream);
                radio.setStreams(streamArrayList);

                arrayList.add(radio);
            }

            // Trim the stored list down to its first entries and persist it again
            if (arrayList.size() > 20) {
                clearRadioRecent();
                int count = 0;
                ArrayList<Radio> arrayListRadio = new ArrayList<>();
                arrayListRadio.addAll(arrayList);
                // Iterates a copy because removing from the list being looped over would break the
                // loop. For example, with 23 stored entries, the first 20 pass the counter, the
                // last 3 are removed, and the remaining 20 are written back.
                for (Radio radio: arrayListRadio) {
                    if (count < 20) {
                        count++;
                    } else {
                        arrayList.remove(radio);
                    }
                }
                setRadiosRecent(arrayList);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("Pref_Radios", "recent Radios size: "+ arrayList.size());
        return arrayList;
    }

    public ArrayList<Radio> getCurrentArrayRadios() {
        return currentArrayOfRadio;
    }

    public void setCurrentArrayRadios(ArrayList<Radio> currentArrayOfRadio) {
        this.currentArrayOfRadio = currentArrayOfRadio;
    }
    public void addRadiosCurrentArrayRadios(ArrayList<Radio> currentArrayOfRadio) {
        this.currentArrayOfRadio.addAll(currentArrayOfRadio);
    }

    public Radio getCurrentArrayRadiosById(int id) {
        for (Radio radio : this.currentArrayOfRadio) {
            if (radio.getId().intValue() == id) return radio;
        }
        return null;
    }

    /**
     * Picks the list for the given state; any other state leaves the empty local list, so the
     * library is cleared and nothing is added. Radios with null streams are skipped, but a
     * non-null empty streams list throws on get(0). Each item uses the radio id as its media id,
     * the first stream url as its source and fixed text for artist, album and genre.
     */
    public void updateCurrentArrayOfMedia(RadioInAppState state) {
        ArrayList<Radio> currentArray = new ArrayList<>();

        switch (state) {
            case NORMAL:
                currentArray = currentArrayOfRadio;
                break;
            case SEARCHED:
                currentArray = searchedRadios;
                break;
            case SPECIAL:
                currentArray = specialRadios;
                break;
        }

        MusicLibrary.clearCurrentMediaItems();
        for (Radio radio : currentArray) {
            if (radio.getStreams() != null) {
                MusicLibrary.createMediaMetadataCompat(
                        String.valueOf(radio.getId()),
                        radio.getName(),
                        "Artist",
                        "Album",
                        "Genere",
                        1,
                        TimeUnit.SECONDS,
                        radio.getStreams().get(0).getUrl(),
                        "FM-world radio",
                        radio.getImageUrl()
                );
            }
        }
        Log.d(TAG, "MusicLibrary items: " + MusicLibrary.getMediaItems().size());
    }

    /**
     * Same build as the state-based overload but without the null check, so every radio passed
     * here needs at least one stream.
     */
    public void updateCurrentArrayOfMedia(ArrayList<Radio> currentArray) {

        MusicLibrary.clearCurrentMediaItems();
        for (Radio radio : currentArray) {
            MusicLibrary.createMediaMetadataCompat(
                    String.valueOf(radio.getId()),
                    radio.getName(),
                    "Artist",
                    "Album",
                    "Genere",
                    1,
                    TimeUnit.SECONDS,
                    radio.getStreams().get(0).getUrl(),
                    "FM-world radio",
                    radio.getImageUrl()
            );
        }

        Log.d(TAG, "MusicLibrary items: " + MusicLibrary.getMediaItems().size());
    }

    public ArrayList<Radio> getSponsoredRadios() {
        return sponsoredRadios;
    }

    public void setSponsoredRadios(ArrayList<Radio> sponsoredRadios) {
        this.sponsoredRadios = sponsoredRadios;
    }

    public ArrayList<Radio> getSpecialRadios() {
        return specialRadios;
    }

    public void setSpecialRadios(ArrayList<Radio> specialRadios) {
        this.specialRadios = specialRadios;
    }

    public Radio getSpecialRadioById(int id) {
        for (Radio radio : this.specialRadios) {
            if (radio.getId().intValue() == id) return radio;
        }
        return null;
    }

    public ArrayList<Radio> getSearchedRadios() {
        return searchedRadios;
    }

    public void setSearchedRadios(ArrayList<Radio> searchedRadios) {
        this.searchedRadios = searchedRadios;
    }

    public void setIsCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    public boolean isCanLoadMore() {
        return canLoadMore;
    }

    public void setCurrentPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getCurrentPageNumber() {
        return pageNumber;
    }

    public ArrayList<PollObject> getActivePolls() {
        return activePolls;
    }

    public void setActivePolls(ArrayList<PollObject> activePolls) {
        this.activePolls = activePolls;
    }

    /**
     * Turns each active poll into a Radio so that polls can be listed like stations. The id is the
     * hashCode of the poll name, so two polls with the same name get the same id, and a poll
     * without a name gets a radio with no id or name set.
     */
    public ArrayList<Radio> getRadiosSondaggio() {
        ArrayList<Radio> arrayList = new ArrayList<>();
        for (PollObject pollObject : activePolls) {
            Radio radio = new Radio();
            if (pollObject.getName() != null) {
                radio.setId(pollObject.getName().hashCode());
                radio.setName(pollObject.getName());
            }

            if (pollObject.getImage() != null) {
                radio.setImageUrl(pollObject.getImage());
            }

            if (pollObject.getPoll_url() != null) {
                radio.setPollUrl(pollObject.getPoll_url());
            }

            arrayList.add(radio);
        }
        return arrayList;
    }

    public void setDarkThemeActive(boolean darkThemeActive) {
        this.darkThemeActive = darkThemeActive;
    }

    public boolean isDarkThemeActive() {
        return darkThemeActive;
    }

    public void setRadioOnAir(ArrayList<Radio> radios) {
        // Clears and refills the existing list instead of replacing it, so references returned
        // earlier by getOnAirRadios stay valid and see the new contents.
        onAirRadios.clear();
        onAirRadios.addAll(radios);
    }

    public ArrayList<Radio> getOnAirRadios() {
        return onAirRadios;
    }


    /**
     * Calls each registered listener in registration order, on the calling thread.
     */
    public void updateMetadata(String metadata) {
        for (MetadataListener metadataListener : mMetadataListeners)
            metadataListener.onMetadataUpdated(metadata);
    }

    /**
     * contains uses equals, so a second registration of an equal listener is ignored.
     */
    public void registerMetadataUpdate(MetadataListener metadataListener) {
        if (!mMetadataListeners.contains(metadataListener))
            mMetadataListeners.add(metadataListener);
    }

    /**
     * Unregistering a listener that is not registered does nothing.
     */
    public void unregisterMetadataUpdate(MetadataListener metadataListener) {
        if (mMetadataListeners.contains(metadataListener))
            mMetadataListeners.remove(metadataListener);
    }
}
