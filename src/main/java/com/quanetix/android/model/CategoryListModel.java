/*
 * Builds the sorted list of categories a category list shows, and tracks each content category's
 * download progress and whether it can be tapped. initCats collects web, content, Medline, foru
 * and Grasp categories from the resource and categories databases, adds the Favorites, Notes and
 * History extras, and sorts them, using an optional SRT resource as a rank order.
 * processIndexNodes may then swap a lone downloaded channel for one entry per index tab.
 * initCatDownloadStates fills the progress and clickable maps from stored statuses, and
 * setUpdateProgress updates them as progress arrives, rebuilding the list when a category reaches
 * 100. The static helpers take their lists and maps as arguments, so callers without a model, such
 * as a horizontal adapter, can reuse them.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.util.Log;

import com.quanetix.android.MainActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.IndexNodeCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.WebCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.StringTokenizer;

public abstract class CategoryListModel extends ListModel {

    // Member Variables:
    protected UBActivity activity;
    /**
     * Categories in display order. initCats rebuilds this list in place, so positions in it change
     * after every refresh.
     */
    protected ArrayList<Category> cats = new ArrayList<>();
    /**
     * Maps catCode to download percent. initCatDownloadStates clears and refills it, and
     * setUpdateProgress only updates catCodes already present, which are those that had a stored
     * status.
     */
    protected HashMap<Integer, Integer> catCodeToProgMap = new HashMap<>();
    /**
     * Maps catCode to whether tapping is allowed; a missing key counts as clickable in
     * getCatIsClickable. The map is also passed to catsDB.getCatDownloadStatuses.
     */
    protected HashMap<Integer, Boolean> catCodeClickableMap = new HashMap<>();

    /**
     * Created by processIndexNodes when a lone channel is expanded into index tabs; a later
     * refresh that does not expand leaves the old value in place.
     */
    protected IndexManager im = null;
    /**
     * Reset to false at the start of each processIndexNodes and set to true only when the channel
     * swap actually happens.
     */
    protected boolean showingSingleChannelIndexNodes = false;

    /**
     * Pads ranks to three digits so they sort as text. Example: rank 7 gives "007".
     */
    private static final String RANK_FORMAT = "%03d"; // zero-padded rank format used for sorting strings

    public CategoryListModel(UBActivity activity) {
        this.activity = activity;
    }

    public void initCats() {

        // Passing false keeps the Favorites, Notes and History extras. The returned catCode is -1
        // unless a single content channel stands alone.
        int singleCatCode = initCats(false, activity, cats);

        // Runs after the sort inside initCats, so the index tabs are inserted at the sorted
        // position of the channel they replace.
        processIndexNodes(singleCatCode);

    }

    /**
     *
     * @return a single ContentCategory's catCode if MainActivity should not show the ExpandableListView (single channel to display),
     *   o/w -1 return means no result
     */
    public static int initCats(boolean skipExtraCats, UBActivity activity, ArrayList<Category> cats) {
        int catCode = collectCats(cats, activity);
        // Stays empty when there is no SRT resource. The comparator captures this map, so ranks
        // apply only to names placed here before the sort runs.
        final HashMap<String, Integer> srtCats = new HashMap<>(); // now may be empty initially, only filled upon success
        ResourceDB db = ResourceDB.getResourceDB(activity);
        ResourceRec rec = db.getResourceByType( activity, "SRT");
        if (rec != null) {
            getSRTCatsByBlobOrExtra(srtCats, rec, activity);
        }

        if (!skipExtraCats) {
            if (cats.size() > 0 ) { cats.add(new FavoritesCategory(activity)); }
        }
        if (!skipExtraCats) {
            if ( UBActivity.hasNotesResource(activity) ) {
                cats.add(new NotesCategory(activity));
            }
        }
        if (!skipExtraCats) {
            // This size check runs after Notes may have been added, so a notes resource on its own
            // is enough to add History.
            if ( cats.size() > 0 ) { cats.add(new HistoryCategory(activity)); }
        }

        // Example: Favorites becomes "*0000Favorites", a category ranked 2 becomes "*002" plus its
        // name, and History becomes "zzzzHistory". Because '*' sorts before digits and letters,
        // tagged names lead in tag order and plain names follow alphabetically, ignoring case.
        Collections.sort(cats, new Comparator<Category>() {
            public int compare(Category object1, Category object2) {
                String catName1 = object1.getName(),
                        catName2 = object2.getName();

                catName1 = alterSortString(catName1, object1);
                catName2 = alterSortString(catName2, object2);

                return catName1.compareToIgnoreCase(catName2);
            }
            private String alterSortString(String catName, Category cat) {
                // tag names so Favorites and Notes sort first, History last, and SRT ranked categories by rank
                boolean isFavorite = (cat instanceof FavoritesCategory);
                boolean isHistory = (cat instanceof HistoryCategory);
                boolean isNotes = (cat instanceof NotesCategory);
                if (isFavorite) {
                    catName = "*0000" + catName;
                } else if (isNotes) {
                    catName = "*0001" + catName;
                } else if (isHistory) {
                    catName = "zzzz" + catName;
                } else if ( srtCats != null ) { // now may be empty initially, only filled upon success
                    Integer pos = srtCats.get(catName);
                    if ( pos != null ) {
                        catName = "*" + String.format(RANK_FORMAT, pos) + catName;
                    }
                }
                return catName;
            }

        });

        // This is the value from collectCats: -1 whenever more than one category was collected
        // before the extras were added.
        return catCode;
    }

    /**
     * fills given catsEnumByBlobOrExtra map with either one enumerated element per UB12 blob, or else one enumerated element per SRT catName field term
     * @param catsEnumByBlobOrExtra (gets filled)
     */
    private static void getSRTCatsByBlobOrExtra(HashMap<String, Integer> catsEnumByBlobOrExtra, ResourceRec rec, Activity activity) {
        // Becomes true once any blob token resolves to a name, and from then on the extra-term
        // fallback is skipped entirely.
        boolean usingBlob = false;
        CategoriesDB catsDB = CategoriesDB.getCategoriesDB(activity);
        ResourceDB db = ResourceDB.getResourceDB(activity);
        String val = rec.getBlobAsString();
        if (val != null) { // grab cat names
            // Each comma-separated token is tried in turn as a category code, then a resource id,
            // then the Medline code. pos advances only on a match, so unmatched tokens leave no
            // gaps: in "12,x,40", where 12 and 40 resolve, they get ranks 0 and 1. A name seen
            // twice keeps its later rank.
            StringTokenizer tokenizer = new StringTokenizer(val, ",");
            int pos = 0;
            while (tokenizer.hasMoreTokens()) {
                String nextToken = tokenizer.nextToken();
                boolean catAdded = false;
                // A non-numeric token throws NumberFormatException, which is swallowed so that the
                // later steps still get to try the token.
                try { // 1. first try as cat code
                    ContentCategory contentCat = catsDB.getCategory(activity, Integer.parseInt(nextToken));
                    if (contentCat != null) {
                        catsEnumByBlobOrExtra.put(contentCat.getName(), pos++);
                        catAdded = usingBlob = true;
                    }
                } catch (NumberFormatException e) {
                }
                if (!catAdded) { // 2. next, try as resource id
                    try{
                        ResourceRec r = db.getResourceByID(activity, Integer.parseInt(nextToken));
                        if (r != null) {
                            String extra = r.getExtra();
                            if (extra != null && extra.contains("^")) {
                                // The category name is the text before the first "^" in the
                                // resource's extra; an extra with no "^" is ignored.
                                catsEnumByBlobOrExtra.put(extra.substring(0, extra.indexOf("^")), pos++);
                                catAdded = usingBlob = true;
                            }
                        }
                    } catch (NumberFormatException e) {
                    }
                }
                if (!catAdded) { // 3. Medline code "53" maps to the Medline Journals category
                    if (nextToken.equals(String.valueOf(MedlineCategory.CAT_CODE))) {
                        catsEnumByBlobOrExtra.put("Medline Journals", pos++);
                        catAdded = usingBlob = true;
                    }
                }
            }
        }
        if (usingBlob) {
            return; // normal stop!
        }
        // 4. else fall back to one rank per extra term
        if (rec.getExtra() == null) {
            return;
        }
        // Fallback: each "^"-separated term of the SRT extra is ranked by its position, so "A^B"
        // gives A→0 and B→1. StringTokenizer skips empty terms.
        StringTokenizer tokenizer = new StringTokenizer(rec.getExtra(), "^");
        int pos = 0;
        while (tokenizer.hasMoreTokens()) {
            String nextToken = tokenizer.nextToken();
            catsEnumByBlobOrExtra.put(nextToken, pos++);
        }
    }

    /**
     * the full inits function
     */
    public boolean initCatDownloadStates() {
        // The group map is local and discarded; only this model's progress and clickable maps keep
        // the results.
        HashMap<Integer, Integer> catIndexMap = new HashMap<>();
        boolean catsStillDownloading = initCatDownloadStates(activity, catCodeToProgMap, catCodeClickableMap, catIndexMap, this, null, cats);

        Log.i("jjjsync", "CategoryListModel.initCatDownloadStates, catsStillDownloading: " + catsStillDownloading);
        return catsStillDownloading;
    }


    public static boolean initCatDownloadStates(Activity activity, HashMap<Integer, Integer> catCodeToProgMap, HashMap<Integer, Boolean> catCodeClickableMap,
                                             HashMap<Integer, Integer> catCodeToGroupID,
                                             CategoryListModel listModelIfPresent, CatsHorizontalAdapter catsHorizontalAdapterIfPresent, ArrayList<Category> cats) {

        CategoriesDB catsDB = CategoriesDB.getCategoriesDB(activity);

        HashMap<Integer,Integer> rs =  catsDB.getCatDownloadStatuses(catCodeClickableMap);
        boolean catsStillDownloading = false;

        // Clearing first means catCodes that lost their stored status stop receiving updates from
        // setUpdateProgress.
        catCodeToProgMap.clear();


        // iGroup advances for every category, content or not, so each group ID equals the
        // category's index in cats.
        int iGroup = 0;
        for (Category cat : cats) {
            if (cat instanceof ContentCategory) {

                ContentCategory ec = (ContentCategory) cat;
                int catCode = ec.getCatCode();

                // categories without a stored download status are skipped
                if (rs.containsKey(catCode)) {

                    catCodeToGroupID.put(catCode, iGroup);
                    int statusInteger = rs.get(catCode);
                    Log.i("jjj", "initCatDownloadStates() catCode: " + catCode + ", status: " + statusInteger);

                    // Status 0 records 0% and marks downloading as ongoing. Status 1 records 100%
                    // and moves the files out of the loading directory. Status 2 records 100% and
                    // clickable. Any other value leaves both maps unchanged.
                    switch (statusInteger) {
                        case 0:
                            catCodeToProgMap.put(catCode, 0);
                            catsStillDownloading = true;
                            break;
                        case 1:
                            catCodeToProgMap.put(catCode, 100);
                            // While the activity is inactive, a status-1 category still gets 100%
                            // but is neither moved nor made clickable here.
                            if (MainActivity.activityIsActive) {
                                catsDB.moveFromLoadingDir(activity, "" + catCode);
                                // update gui:
                                catCodeClickableMap.put(catCode, true);
                                // Only one view is notified, and the list model takes priority
                                // over the horizontal adapter.
                                if (listModelIfPresent != null) {
                                    listModelIfPresent.notifyDataSetChanged();
                                } else if ( catsHorizontalAdapterIfPresent != null ) {
                                    catsHorizontalAdapterIfPresent.notifyDataSetChanged();
                                }
                            }
                            break;
                        case 2:
                            catCodeToProgMap.put(catCode, 100);
                            catCodeClickableMap.put(catCode, true);
                            break;
                        default:
                            break;
                    }
                }
            }
            iGroup++;
        }

        return catsStillDownloading;
    }

    public void setUpdateProgress( final int updateCatCode, final int updateVal ) {
        Log.i("jjj", "catCode/prog: "+ updateCatCode + "/" + updateVal + ", activity active: " + MainActivity.activityIsActive );

        // Updates that arrive while the activity is inactive are dropped rather than queued.
        if ( ! MainActivity.activityIsActive ) {
            return;
        }

        // do work on map here...
        if ( catCodeToProgMap.containsKey(updateCatCode ) ) {
            catCodeToProgMap.put(updateCatCode, updateVal );
            // Reaching exactly 100 makes the category clickable, clears the image cache and
            // rebuilds cats through refresh; refresh leaves catCodeToProgMap untouched. Unknown
            // catCodes skip all of this but still trigger the notification below.
            if ( updateVal == 100 ) {
                catCodeClickableMap.put(updateCatCode, true);
                CatImageCache.getCatImageCache().clear();
                refresh();
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getNumCats() {
        return cats.size();
    }

    public boolean getCatIsClickable(int catCode) {
        // Only an explicit false blocks a tap; catCodes with no entry default to clickable.
        return  !catCodeClickableMap.containsKey(catCode) ||
                catCodeClickableMap.get(catCode);
    }

    /**
     * clears cats and fills it with the web, Medline, foru and Grasp categories relevant to
     * the current resource database
     * @return catCode - if just one category, o/w -1
     */
    private static int collectCats(ArrayList<Category> cats, UBActivity activity) {
        cats.clear(); // cats never gets dups if clear here
        ResourceDB db = ResourceDB.getResourceDB(activity);
        PropsLoader propsLoader = PropsLoader.getProperties(activity);
        String customerkey = propsLoader == null ? null : propsLoader.getCustomerKey();
        // Web categories are added only when the customer key is non-empty, one for each ICL
        // resource id.
        if (customerkey != null && customerkey.length() > 0) {
            ArrayList<Integer> iclIds = new ArrayList<>();
            db.getResIdsByTypeExtra("ICL", null, iclIds);
            for (Integer iclId : iclIds) {
                cats.add(new WebCategory(activity, iclId, customerkey));
            }
        }
        // now find whether there's just one ContentCategory, which is great for channels sites:
        int catCode = getSingleCatCode(activity, cats);

        ResourceRec rec = db.getResourceByType( activity, "MLC");
        if (rec != null) {
            cats.add(new MedlineCategory(activity));
        }

        rec = db.getResourceByType( activity, "FRU");
        if (rec != null) {
            cats.add(new ForuCategory(activity, rec.getExtra(), ForuCategory.ForuCatType.foru_feed));
        }

        rec = db.getResourceByType( activity, "JNL");
        if (rec != null) {
            cats.add(new ForuCategory(activity, rec.getExtra(), ForuCategory.ForuCatType.foru_journals));
        }

        rec = db.getResourceByType( activity, "FCD");
        if (rec != null) {
            cats.add(new GraspCategory(activity, rec));
        }
        // Any Medline, foru, Grasp or web category pushes the count above one, giving -1. For
        // example, one channel plus an MLC resource gives -1, and so does a lone web category,
        // because getSingleCatCode returned -1 for it.
        return cats.size()>1 ? -1 : catCode;
    }

    /**
     * @return a single ContentCategory's catCode if MainActivity should not show the ExpandableListView (single channel to display)
     * @param cats - optional list that receives the collected categories
     */
    private static int getSingleCatCode(UBActivity activity, ArrayList<Category> cats) {
        if (cats == null) { // basic action is just to find out if there is in fact just one channel
            cats = new ArrayList<>();
        }

        CategoriesDB catsDB = CategoriesDB.getCategoriesDB(activity);
        catsDB.collectListModelItems(activity, cats, true);
        // Tab mode or forced multi-channel always yields -1, whatever the count.
        if (UBActivity.getTabMode() || UBActivity.getForceMultiChannel(activity)) {
            return -1;
        } else if ( cats.size() == 1 ) {
            Category singleCat = cats.get(0);
            // A lone category that is not a ContentCategory also gives -1.
            if (singleCat != null && singleCat instanceof ContentCategory) {
                return ((ContentCategory) singleCat).getCatCode();
            }
        }

        return -1;
    }

    /**
     * @return whether there is just one category we can use to disable headers/footers
     */
    public static boolean hasSingleCat(UBActivity activity) {
        // Mirrors the collectCats decision without building a list: the value
        // collectListModelItems returns for a null list must be 1. Any MLC, FRU, JNL or FCD
        // resource, or any ICL id, then rules out a single category. Unlike collectCats, ICL ids
        // count here even when there is no customer key.
        if (UBActivity.getTabMode() || UBActivity.getForceMultiChannel(activity)) {
            return false;
        }
        CategoriesDB catsDB = CategoriesDB.getCategoriesDB(activity);
        if (catsDB.collectListModelItems(activity, null, true) != 1) {
            return false;
        }
        // next, the no extra (beyond at least one channel) rule:
        ResourceDB db = ResourceDB.getResourceDB(activity);
        ResourceRec rec = db.getResourceByType( activity, "MLC");
        if (rec != null) {
            return false;
        } else {
            rec = db.getResourceByType( activity, "FRU");
                if (rec != null) {
                    return false;
                } else {
                    rec = db.getResourceByType( activity, "JNL");
                    if (rec != null) {
                        return false;
                    } else {
                        rec = db.getResourceByType( activity, "FCD");
                        if (rec != null) {
                            return false;
                        }
                    }
                }
        }
        final ArrayList<Integer> idsTemp = new ArrayList<>();
        db.getResIdsByTypeExtra("ICL", null, idsTemp);
        if (!idsTemp.isEmpty()) {
            return false;
        }
        return true;
    }

    public void refresh() {
        // initCats clears and rebuilds cats and then reprocesses index nodes, so the list is
        // complete before the notification.
        initCats();
        notifyDataSetChanged();
    }

    private void processIndexNodes(int singleCatCode) {

        showingSingleChannelIndexNodes = false;
        CategoriesDB categoriesDB = CategoriesDB.getCategoriesDB(activity);
        //check the status of all the categories
        boolean allCatsDownloaded = categoriesDB.areAllCatsDownloaded();

        Log.i("singchan", "initCats, all cats downloaded: "+ allCatsDownloaded + ", cat: " + singleCatCode);
        // Expansion needs two things: every category downloaded, and a single channel code.
        if (allCatsDownloaded && (singleCatCode != -1)) {
            //If there is single content category, iterate through the content categories to find that channel
            int categoryIndex = 0;
            ContentCategory singleChannelContentCat = null;
            for (Category category : cats) {
                // Drug interaction and Medline categories are never matched, even if their code
                // equals the single code.
                if (category instanceof ContentCategory
                        && !(category instanceof DrugInteractionsCategory || category instanceof MedlineCategory)) {
                    ContentCategory contentCategory = (ContentCategory) category;
                    if(contentCategory.getCatCode() == singleCatCode) {
                        singleChannelContentCat = contentCategory;
                        // Removing during the for-each is safe only because break follows at once,
                        // so the iterator never advances again.
                        cats.remove(category);
                        Log.i("singchan", " pos: "+categoryIndex);
                        break;
                    }
                }
                // categoryIndex ends at the removed entry's position, which is where the tab
                // categories are inserted. If nothing matched, it equals cats.size(), but nothing
                // is inserted.
                categoryIndex ++;
            }

            if (singleChannelContentCat != null) {
                showingSingleChannelIndexNodes = true;
                //replace content cat with index tab for that channel
                im = new IndexManager();
                // The index is read by the channel's name. Each tab i then becomes an
                // IndexNodeCategory holding the channel, node i and i.
                im.read(activity, singleChannelContentCat.getName(), false, PropsLoader.getCreatorId(activity));
                int numberOfTabs = im.getNumberOfTabs();
                ArrayList<Category> indexCats = new ArrayList<Category>();
                for(int i=0; i<numberOfTabs; i++) {
                    indexCats.add(new IndexNodeCategory(singleChannelContentCat, im.getIndexNode(i),i));
                }

                cats.addAll(categoryIndex, indexCats);
            }

        }
    }

}
