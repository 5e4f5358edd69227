/*
 * Shows mantra entries in four tabs and opens the chosen entry in a separate reading screen.
 * onCreate builds four fixed lists of Chapter records, and onCreateView inflates the layout.
 * onActivityCreated then sets up the tabs and a RecyclerView whose adapter shares the
 * displayedItems list. Selecting a tab copies the matching source list into displayedItems and
 * redraws the rows; tapping a row packs that Chapter's fields into an Intent for SutraMainPage.
 * Order matters: the source lists must exist before onActivityCreated fills the first tab, and
 * displayedItems and the adapter must exist before showTabList runs.
 */
package studio.jalvetra.printbuddha;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import studio.jalvetra.printbuddha.model.Chapter;

public class MantraPageFragment extends Fragment {
    private RecyclerView recyclerView;
    private MantraAdapter adapter;

    /**
     * Source lists, filled only in onCreate; the shown code never adds to them after that.
     * showTabList maps them to tab positions 0 to 3 in this order.
     */
    private ArrayList<Chapter> tenMantraItems, heartMantraItems, dharaniItems, usualItems;
    /**
     * This is the single list the adapter reads. showTabList clears and refills it in place, so
     * the adapter keeps the same list reference for the fragment's lifetime.
     */
    private ArrayList<Chapter> displayedItems;

    AppController appController;
    Activity activity;
    Context context;
    View rootView;

    String tag = "--MantraPage--";
    private final int columnCount = 1;
    private TabLayout tabLayout;

    /**
     * Passes every field the reading screen needs as Intent extras, so each row's Chapter is the
     * single source of its title, content and ids.
     */
    private void openSutraPage(String sutraId, int titleStringId, String sutraFileName,
                               int contentStringId, int masterId) {
        Intent intent = new Intent();
        // The target activity is named by a string, so a renamed or moved SutraMainPage is not
        // caught at compile time, only when a row is tapped.
        intent.setClassName(context, "studio.jalvetra.printbuddha.SutraMainPage");
        intent.putExtra("sutraId", sutraId);
        intent.putExtra("masterId", masterId);
        intent.putExtra("sutraNameStringId", titleStringId);
        intent.putExtra("sutraContentStringId", contentStringId);
        intent.putExtra("sutraContentFileName", sutraFileName);
        // Every entry opened from this page carries isMantra set to true, whichever tab it came
        // from.
        intent.putExtra("isMantra", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Positions 0 to 3 must match the order the tabs are added in onActivityCreated. Any other
     * position returns before clearing, so the current list stays as it is.
     */
    private void showTabList(int position) {
        ArrayList<Chapter> sourceItems;
        switch (position) {
            case 0:
                // 10 mantra
                displayedItems.clear();
                sourceItems = tenMantraItems;
                break;
            case 1:
                // heart mantras
                displayedItems.clear();
                sourceItems = heartMantraItems;
                break;
            case 2:
                // main dharani
                displayedItems.clear();
                sourceItems = dharaniItems;
                break;
            case 3:
                // usual use
                displayedItems.clear();
                sourceItems = usualItems;
                break;
            default:
                return;
        }

        // The adapter holds this same list object, so refilling it here changes what the adapter
        // shows, and notifyDataSetChanged rebinds the visible rows. For example, moving from tab 0
        // to tab 2 replaces the ten rows with the six dharani rows.
        displayedItems.addAll(sourceItems);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // attachToRoot is false because the fragment manager adds the view itself. rootView is
        // kept so onActivityCreated can look up the list and tabs later.
        rootView = inflater.inflate(R.layout.activity_mantracase_page, container, false);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The source lists are built here, before onCreateView and onActivityCreated run, so the
        // first tab can be filled during activity creation.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // set 10 mantras
        tenMantraItems = new ArrayList<>();
        // Each of the ten entries uses R.string.tenMantra as its subtitle, the same text as the
        // first tab's label. The fourth argument is a content file name.
        tenMantraItems.add(new Chapter("WishfulWheelDharani",
                R.string.WishfulWheelDharani, R.string.tenMantra, "如意寶輪王陀羅尼.txt"));
        tenMantraItems.add(new Chapter("JvalaMahaugraDharani",
                R.string.JvalaMahaugraDharani, R.string.tenMantra, "消災吉祥真言.txt"));
        tenMantraItems.add(new Chapter("MeritMountainMantra",
                R.string.MeritMountainMantra, R.string.tenMantra, "功德寶山神咒.txt"));
        tenMantraItems.add(new Chapter("CundhiBodhisattva",
                R.string.CundhiBodhisattva, R.string.tenMantra, "準提神咒.txt"));
        tenMantraItems.add(new Chapter("InfiniteLifeDharani",
                R.string.InfiniteLifeDharani, R.string.tenMantra, "聖無量壽決定光明王陀羅尼.txt"));
        tenMantraItems.add(new Chapter("BhaisajyaguruMantra",
                R.string.BhaisajyaguruMantra, R.string.tenMantra, "藥師灌頂真言.txt"));
        tenMantraItems.add(new Chapter("ommanipadmehum",
                R.string.ommanipadmehum, R.string.tenMantra, "觀音靈感真言.txt"));
        tenMantraItems.add(new Chapter("SevenBuddhaForgiveSin",
                R.string.SevenBuddhaForgiveSin, R.string.tenMantra, "七佛滅罪真言.txt"));
        tenMantraItems.add(new Chapter("AmitabhaPureLandRebirthIncantation",
                R.string.AmitabhaPureLandRebirthIncantation, R.string.tenMantra, "往生淨土神咒.txt"));
        tenMantraItems.add(new Chapter("GreatAuspiciousFairyMantra",
                R.string.GreatAuspiciousFairyMantra, R.string.tenMantra, "吉祥天女咒.txt"));

        // heart mantras
        heartMantraItems = new ArrayList<>();
        // A subtitle of -1 makes bindItem hide the subtitle view, so these rows show only a title.
        heartMantraItems.add(new Chapter("SakyamuniHeart",
                R.string.Sakyamuni, -1, "釋迦摩尼佛心咒.txt"));
        heartMantraItems.add(new Chapter("AmitabhaHeart",
                R.string.Amitabha, -1, "阿彌陀佛心咒.txt"));
        heartMantraItems.add(new Chapter("BhaisajyaguruHeart",
                R.string.Bhaisajyaguru, -1, "藥師琉璃光如來心咒.txt"));
        heartMantraItems.add(new Chapter("ommanipadmehum6",
                R.string.Avalokitesvara, -1, "觀世音菩薩心咒.txt"));
        heartMantraItems.add(new Chapter("MahasthamapraptaHeart",
                R.string.Mahasthamaprapta, -1, "大勢至菩薩心咒.txt"));
        heartMantraItems.add(new Chapter("ManjusriHeart",
                R.string.Manjusri, -1, "文殊菩薩心咒.txt"));
        heartMantraItems.add(new Chapter("SamantabhadraHeart",
                R.string.Samantabhadra, -1, "普賢菩薩心咒.txt"));
        heartMantraItems.add(new Chapter("MetteyyaHeart",
                R.string.Metteyya, -1, "彌勒菩薩心咒.txt"));
        heartMantraItems.add(new Chapter("KsitigarbhaHeart",
                R.string.Ksitigarbha, -1, "地藏王菩薩心咒.txt"));
        heartMantraItems.add(new Chapter("CundeHeart",
                R.string.Cundi, -1, "准提菩薩心咒.txt"));
        heartMantraItems.add(new Chapter("UsnisaVijayaHeart",
                R.string.UsnisaVijaya, -1, "尊勝佛母心咒.txt"));

        // main dharani
        dharaniItems = new ArrayList<>();
        // Dharani rows use each entry's full-name string as the subtitle.
        dharaniItems.add(new Chapter("MahaCakraVajraDharani",
                R.string.MahaCakraVajraDharani, R.string.MahaCakraVajraDharani_fullName,
                "大輪金剛陀羅尼.txt"));
        dharaniItems.add(new Chapter("MahaKarunaDharani",
                R.string.MahaKarunaDharani, R.string.MahaKarunaDharani_fullName, "大悲咒.txt"));
        dharaniItems.add(new Chapter("SuramgamaMantra",
                R.string.SuramgamaMantra, R.string.SuramgamaMantra_fullName, "楞嚴咒.txt"));
        dharaniItems.add(new Chapter("VijaraDharani",
                R.string.VijaraDharani, R.string.VijaraDharani_fullName, "佛頂尊勝陀羅尼.txt"));
        dharaniItems.add(new Chapter("VasudharaGoddess",
                R.string.VasudharaGoddess, R.string.VasudharaGoddess_fullName, "雨寶陀羅尼.txt"));
        dharaniItems.add(new Chapter("T1313",
                R.string.T1313, R.string.T1313_fullName, "佛說救拔焰口餓鬼陀羅尼.txt"));

        // usual
        usualItems = new ArrayList<>();
        // Most usual entries pass a string resource id as the fourth argument instead of a file
        // name, so their text comes from resources, not a file.
        usualItems.add(new Chapter("TreeRefuges",
                R.string.TreeRefuges, -1, R.string.TreeRefuges_content));
        usualItems.add(new Chapter("TreeTreasureRefuges",
                R.string.TreeTreasureRefuges, -1, R.string.TreeTreasure_content));
        usualItems.add(new Chapter("OmRamSvaha",
                R.string.OmRamSvaha, -1, R.string.OmRamSvaha_content));
        usualItems.add(new Chapter("cleanTreeKarmaDharani",
                R.string.cleanTreeKarmaDharani, -1, R.string.cleanTreeKarmaDharani_content));
        usualItems.add(new Chapter("cleanBodyDharani",
                R.string.cleanBodyDharani, -1, R.string.cleanBodyDharani_content));
        usualItems.add(new Chapter("cleanSpeechDharani",
                R.string.cleanSpeechDharani, -1, R.string.cleanSpeechDharani_content));
        usualItems.add(new Chapter("cleanMindDharani",
                R.string.cleanMindDharani, -1, R.string.cleanMindDharani_content));
        usualItems.add(new Chapter("cleanKarmaDharani",
                R.string.cleanKarmaDharani, -1, R.string.cleanKarmaDharani_content));
        usualItems.add(new Chapter("cleanGuiltyDharani",
                R.string.cleanGuiltyDharani, -1, R.string.cleanGuiltyDharani_content));
        usualItems.add(new Chapter("PrthiviyeMantra",
                R.string.PrthiviyeMantra, -1, R.string.PrthiviyeMantra_content));
        usualItems.add(new Chapter("SamparaDharani",
                R.string.SamparaDharani, -1, R.string.SamparaDharani_content));
        usualItems.add(new Chapter("SurabayaDharani",
                R.string.SurabayaDharani, -1, R.string.SurabayaDharani_content));
        // This entry and the next are exceptions in the usual list: they pass a file name and use
        // R.string.space as their subtitle.
        usualItems.add(new Chapter("GaganaSambhava",
                R.string.GaganaSambhava, R.string.space, "普供養真言.txt"));
        usualItems.add(new Chapter("OffsetSvaha",
                R.string.OffsetDharani, R.string.space, "補闕真言.txt"));
        usualItems.add(new Chapter("RedirectSvaha",
                R.string.普迴向真言, -1, R.string.普迴向真言_content));
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();
        context = activity;
        // The cast needs the app's Application class to be AppController; any other class throws
        // ClassCastException here.
        appController = (AppController) activity.getApplication();

        // initialize recycler view
        recyclerView = rootView.findViewById(R.id.list_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

        // initialize 4 tabs
        tabLayout = rootView.findViewById(R.id.mantraTabs);

        // set tab's names in tab layout
        TabLayout.Tab tenMantraTab, specialMantraTab, dharaniTab, usualTab;
        tenMantraTab = tabLayout.newTab();
        specialMantraTab = tabLayout.newTab();
        dharaniTab = tabLayout.newTab();
        usualTab = tabLayout.newTab();
        tenMantraTab.setText(R.string.tenMantra);
        specialMantraTab.setText(R.string.SamantaBuddahnam);
        dharaniTab.setText(R.string.SamantaSutra);
        usualTab.setText(R.string.usual);
        // The order of these addTab calls sets the positions 0 to 3 that showTabList switches on.
        tabLayout.addTab(tenMantraTab);
        tabLayout.addTab(specialMantraTab);
        tabLayout.addTab(dharaniTab);
        tabLayout.addTab(usualTab);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // This reads the position from the TabLayout rather than from the tab argument;
                // both refer to the newly selected tab.
                int position = tabLayout.getSelectedTabPosition();
                showTabList(position);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // initialize view for the first tab
        tenMantraTab.select();
        // The tab listener calls showTabList, which uses displayedItems and adapter. Both are
        // created only from here down.
        displayedItems = new ArrayList<>();
        // tenMantraItems must already be built by onCreate. If it is null, addAll throws.
        displayedItems.addAll(tenMantraItems);
        // displayedItems is passed by reference, so later clear and addAll calls in showTabList
        // change the adapter's items directly.
        adapter = new MantraAdapter(context, displayedItems, recyclerView, columnCount);
        recyclerView.setAdapter(adapter);
    }

    private class MantraAdapter extends RecyclerView.Adapter {
        private Context context;
        private List<Chapter> items;
        private LayoutInflater inflater;

        public MantraAdapter(Context context, List<Chapter> items, RecyclerView recyclerView, int columnCount){
            this.context = context;
            this.items = items;
            // This writes the outer fragment's recyclerView field, the same view that was passed
            // in from onActivityCreated.
            MantraPageFragment.this.recyclerView = recyclerView;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemCount() {
            // items is the fragment's displayedItems, so the count follows whichever tab was last
            // shown.
            return items.size();
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder returns only what createItemHolder builds,
            // and that is a MantraViewHolder.
            bindItem((MantraViewHolder) holder, position);
        }

        public void bindItem (MantraViewHolder holder, int position) {
            final Chapter chapter = items.get(position);
            holder.titleView.setText(chapter.nameStringId);
            holder.titleView.setTypeface(AppController.mainTypeface);
            // Any subtitle id of zero or less, such as the -1 used in the heart and usual lists,
            // hides the subtitle. INVISIBLE keeps its space, so all rows keep the same height.
            if(chapter.subtitleStringId <= 0) {
                holder.subtitleView.setVisibility(View.INVISIBLE);
            }
            else {
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(chapter.subtitleStringId);
            }

            // handle on click
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSutraPage(chapter.sutraId, chapter.nameStringId, chapter.contentFileName,
                            chapter.contentStringId, chapter.masterId);
                }
            });
        }

        public MantraViewHolder createItemHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds item views to itself; parent is used
            // here only for layout parameters.
            View view = inflater.inflate(R.layout.recycler_item, parent, false);
            return new MantraViewHolder(view);
        }

        public class MantraViewHolder extends RecyclerView.ViewHolder {

            TextView titleView;
            TextView subtitleView;

            public MantraViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.info_text);
                subtitleView = itemView.findViewById(R.id.subtitle_text);
            }
        }
    }

}
