/*
 * Shows a fixed catalogue of sutras in a vertical RecyclerView and opens a reading screen for the
 * one tapped. onCreate builds the Chapter list, onCreateView inflates the layout into rootView,
 * and onActivityCreated wires the list to them, so the code relies on the framework calling these
 * three in that order. The inner adapter reads the shared sutras list by position, binds each
 * row's title and subtitle, and attaches a click listener that passes every relevant Chapter field
 * to startSutraPage. startSutraPage packs those fields into Intent extras and starts
 * SutraMainPage.
 */
package studio.jalvetra.printbuddha;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import studio.jalvetra.printbuddha.model.Chapter;

public class SutraCaseFragment extends Fragment {

    String tag = "--SutraCasePage--";

    /**
     * activity, context and appController stay null until onActivityCreated runs; startSutraPage
     * and the adapter both depend on context being set by then.
     */
    Activity activity;
    Context context;
    AppController appController;

    private View rootView;
    /**
     * Built once in onCreate and shared with the adapter, which indexes it by row position, so the
     * order of the add calls is the order rows appear on screen.
     */
    private ArrayList<Chapter> sutras;
    private RecyclerView recyclerView;
    /**
     * Shared by the layout manager and the divider so the list scroll direction and divider lines
     * always agree.
     */
    private final int orientation = LinearLayout.VERTICAL;
    private SutraCaseAdapter adapter;

    public SutraCaseFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept in a field because onActivityCreated looks up the RecyclerView in it
        // later rather than in the returned view.
        super.onCreate(savedInstanceState);

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_sutracase_page, container, false);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Asks the host to route options-menu callbacks to this fragment.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);

        // A new list is made on each onCreate, so a recreated fragment starts from a fresh
        // catalogue rather than a stale one; with the adds below, PrajnaParamita lands at position
        // 0 and T13n0423 at position 13, fourteen rows in all.
        sutras = new ArrayList<>();
        // openGathaSets holds string resource ids, sent in insertion order, so a shared id such as
        // R.string.開經偈 may appear in many lists.
        ArrayList<Integer> PrajnaParamitaList = new ArrayList<>();
        // A single-item list means SutraMainPage receives a one-element openGathaSets for this
        // sutra.
        PrajnaParamitaList.add(R.string.開經偈);
        Chapter PrajnaParamita = new Chapter("PrajnaParamita", R.string.PrajnaParamita,R.string.PrajnaParamita_fullName,"心經");
        // masterId is a string resource id.
        PrajnaParamita.masterId = R.string.master_XUAN_ZANG;
        PrajnaParamita.openGathaSets = PrajnaParamitaList;
        // hasEntry is set to true on every entry, so every sutra opened from this list has entries.
        PrajnaParamita.hasEntry = true;
        sutras.add(PrajnaParamita);

        // Eleven gatha ids are sent for the Diamond Sutra, and their add order is the order passed
        // on in the Intent.
        ArrayList<Integer> DiamondSutraList = new ArrayList<>();
        DiamondSutraList.add(R.string.爐香讚);
        DiamondSutraList.add(R.string.淨口業真言);
        DiamondSutraList.add(R.string.淨意業真言);
        DiamondSutraList.add(R.string.淨身業真言);
        DiamondSutraList.add(R.string.安土地真言);
        DiamondSutraList.add(R.string.普供養真言);
        DiamondSutraList.add(R.string.奉請八金剛);
        DiamondSutraList.add(R.string.奉請四菩薩);
        DiamondSutraList.add(R.string.金剛經發願文);
        DiamondSutraList.add(R.string.云何梵);
        DiamondSutraList.add(R.string.南無本師釋迦牟尼佛);
        Chapter DiamondSutra = new Chapter("DiamondSutra", R.string.DiamondSutra, R.string.DiamondSutra_fullName,"金剛經");
        DiamondSutra.masterId = R.string.master_JIU_MO;
        DiamondSutra.openGathaSets = DiamondSutraList;
        DiamondSutra.hasEntry = true;
        sutras.add(DiamondSutra);

        ArrayList<Integer> AmitabhaSutraList = new ArrayList<>();
        AmitabhaSutraList.add(R.string.爐香讚);
        AmitabhaSutraList.add(R.string.蓮池贊);
        AmitabhaSutraList.add(R.string.開經偈);
        Chapter AmitabhaSutra = new Chapter("AmitabhaSutra ", R.string.AmitabhaSutra, R.string.AmitabhaSutra_fullName,"阿彌陀經");
        AmitabhaSutra.masterId = R.string.master_JIU_MO;
        AmitabhaSutra.openGathaSets = AmitabhaSutraList;
        AmitabhaSutra.hasEntry = true;
        sutras.add(AmitabhaSutra);

        ArrayList<Integer> SukhavatiVyuhahSutraList = new ArrayList<>();
        SukhavatiVyuhahSutraList.add(R.string.開經偈);
        Chapter SukhavatiVyuhahSutra = new Chapter("SukhavatiVyuhahSutra", R.string.SukhavatiVyuhahSutra, R.string.SukhavatiVyuhahSutra_fullName,"佛說無量壽經");
        SukhavatiVyuhahSutra.masterId = R.string.master_康僧鎧;
        // Entries that never set totalVolumes pass Chapter's default value as totalVos.
        SukhavatiVyuhahSutra.totalVolumes = 2;
        SukhavatiVyuhahSutra.openGathaSets = SukhavatiVyuhahSutraList;
        SukhavatiVyuhahSutra.hasEntry = true;
        sutras.add(SukhavatiVyuhahSutra);

        ArrayList<Integer> BhaisajyaguruSutraList = new ArrayList<>();
        BhaisajyaguruSutraList.add(R.string.爐香讚);
        BhaisajyaguruSutraList.add(R.string.淨口業真言);
        BhaisajyaguruSutraList.add(R.string.淨意業真言);
        BhaisajyaguruSutraList.add(R.string.淨身業真言);
        BhaisajyaguruSutraList.add(R.string.安土地真言);
        BhaisajyaguruSutraList.add(R.string.普供養真言);
        BhaisajyaguruSutraList.add(R.string.藥師經發願文);
        BhaisajyaguruSutraList.add(R.string.奉請十二藥叉大將);
        BhaisajyaguruSutraList.add(R.string.南無消災延壽藥師佛);
        BhaisajyaguruSutraList.add(R.string.南無藥師會上佛菩薩);
        BhaisajyaguruSutraList.add(R.string.開經偈);
        Chapter BhaisajyaguruSutra = new Chapter("BhaisajyaguruSutra", R.string.BhaisajyaguruSutra, R.string.BhaisajyaguruSutra_fullName,"藥師琉璃光如來本願功德經");
        BhaisajyaguruSutra.masterId = R.string.master_XUAN_ZANG;
        BhaisajyaguruSutra.openGathaSets = BhaisajyaguruSutraList;
        BhaisajyaguruSutra.hasEntry = true;
        sutras.add(BhaisajyaguruSutra);

        // Sixteen ids, the longest gatha list in the catalogue; R.string.開經偈 sits second to last
        // here, whereas several other lists use it as their only entry.
        ArrayList<Integer> ksitigarbhaBodhisattvaSutraList = new ArrayList<>();
        ksitigarbhaBodhisattvaSutraList.add(R.string.爐香讚);
        ksitigarbhaBodhisattvaSutraList.add(R.string.淨口業真言);
        ksitigarbhaBodhisattvaSutraList.add(R.string.淨意業真言);
        ksitigarbhaBodhisattvaSutraList.add(R.string.淨身業真言);
        ksitigarbhaBodhisattvaSutraList.add(R.string.淨三業真言);
        ksitigarbhaBodhisattvaSutraList.add(R.string.安土地真言);
        ksitigarbhaBodhisattvaSutraList.add(R.string.普供養真言);
        ksitigarbhaBodhisattvaSutraList.add(R.string.南無常住十方佛);
        ksitigarbhaBodhisattvaSutraList.add(R.string.南無常住十方法);
        ksitigarbhaBodhisattvaSutraList.add(R.string.南無常住十方僧);
        ksitigarbhaBodhisattvaSutraList.add(R.string.南無本師釋迦牟尼佛);
        ksitigarbhaBodhisattvaSutraList.add(R.string.南無大悲觀世音菩薩);
        ksitigarbhaBodhisattvaSutraList.add(R.string.南無宏願地藏王菩薩);
        ksitigarbhaBodhisattvaSutraList.add(R.string.南無護法諸天菩薩);
        ksitigarbhaBodhisattvaSutraList.add(R.string.開經偈);
        ksitigarbhaBodhisattvaSutraList.add(R.string.地藏讚);
        Chapter ksitigarbhaBodhisattvaSutra = new Chapter("KsitigarbhaBodhisattvaSutra", R.string.KsitigarbhaBodhisattvaSutra, R.string.KsitigarbhaBodhisattvaSutra_fullName,"地藏菩薩本願經");
        ksitigarbhaBodhisattvaSutra.masterId = R.string.master_實叉難陀;
        ksitigarbhaBodhisattvaSutra.totalVolumes = 3;
        ksitigarbhaBodhisattvaSutra.openGathaSets = ksitigarbhaBodhisattvaSutraList;
        ksitigarbhaBodhisattvaSutra.hasEntry = true;
        sutras.add(ksitigarbhaBodhisattvaSutra);

        ArrayList<Integer> AvalokitesvaraVikurvanaNirdesahList = new ArrayList<>();
        AvalokitesvaraVikurvanaNirdesahList.add(R.string.開經偈);
        Chapter AvalokitesvaraVikurvanaNirdesah = new Chapter("AvalokitesvaraVikurvanaNirdesah", R.string.AvalokitesvaraVikurvanaNirdesah, R.string.AvalokitesvaraVikurvanaNirdesah_fullName,"普門品");
        AvalokitesvaraVikurvanaNirdesah.masterId = R.string.master_JIU_MO;
        AvalokitesvaraVikurvanaNirdesah.openGathaSets = AvalokitesvaraVikurvanaNirdesahList;
        AvalokitesvaraVikurvanaNirdesah.hasEntry = true;
        sutras.add(AvalokitesvaraVikurvanaNirdesah);

        ArrayList<Integer> SadDharmaPundarikaSutraList = new ArrayList<>();
        SadDharmaPundarikaSutraList.add(R.string.開經偈);
        Chapter SadDharmaPundarikaSutra = new Chapter("SadDharmaPundarikaSutra", R.string.SadDharmaPundarikaSutra, R.string.SadDharmaPundarikaSutra_fullName,"法華經");
        SadDharmaPundarikaSutra.masterId = R.string.master_JIU_MO;
        // Tapping this row sends totalVos 7, the value assigned here.
        SadDharmaPundarikaSutra.totalVolumes = 7;
        SadDharmaPundarikaSutra.openGathaSets = SadDharmaPundarikaSutraList;
        SadDharmaPundarikaSutra.hasEntry = true;
        sutras.add(SadDharmaPundarikaSutra);

        ArrayList<Integer> SuramgamaSutraList = new ArrayList<>();
        SuramgamaSutraList.add(R.string.開經偈);
        Chapter SuramgamaSutra = new Chapter("SuramgamaSutra", R.string.SuramgamaSutra, R.string.SuramgamaSutra_fullName,"楞嚴經");
        SuramgamaSutra.masterId = R.string.master_般剌密諦;
        SuramgamaSutra.totalVolumes = 10;
        SuramgamaSutra.openGathaSets = SuramgamaSutraList;
        SuramgamaSutra.hasEntry = true;
        sutras.add(SuramgamaSutra);


        ArrayList<Integer> MahaKarunaDharaniList = new ArrayList<>();
        MahaKarunaDharaniList.add(R.string.開經偈);
        Chapter MahaKarunaDharaniSutra = new Chapter("MahaKarunaDharaniSutra", R.string.MahaKarunaDharaniSutra, R.string.MahaKarunaDharaniSutra_fullName,"大悲心陀羅尼經");
        MahaKarunaDharaniSutra.masterId = R.string.master_QIE_FAN_DA_MO;
        MahaKarunaDharaniSutra.openGathaSets = MahaKarunaDharaniList;
        MahaKarunaDharaniSutra.hasEntry = true;
        sutras.add(MahaKarunaDharaniSutra);

        ArrayList<Integer> VijaraDharaniMantraList = new ArrayList<>();
        VijaraDharaniMantraList.add(R.string.開經偈);
        Chapter VijaraDharaniSutra = new Chapter("VijaraDharaniSutra", R.string.VijaraDharaniSutra, R.string.VijaraDharaniSutra_fullName,"佛頂尊勝陀羅尼經");
        VijaraDharaniSutra.masterId = R.string.master_佛陀波利;
        VijaraDharaniSutra.openGathaSets = VijaraDharaniMantraList;
        VijaraDharaniSutra.hasEntry = true;
        sutras.add(VijaraDharaniSutra);

        ArrayList<Integer> VasudharaDharaniSutraList = new ArrayList<>();
        VasudharaDharaniSutraList.add(R.string.開經偈);
        Chapter VasudharaDharaniSutra = new Chapter("VasudharaDharaniSutra", R.string.VasudharaDharaniSutra, R.string.VasudharaDharaniSutra_fullName,"佛說雨寶陀羅尼經");
        VasudharaDharaniSutra.masterId = R.string.master_大廣智不空;
        VasudharaDharaniSutra.openGathaSets = VasudharaDharaniSutraList;
        VasudharaDharaniSutra.hasEntry = true;
        sutras.add(VasudharaDharaniSutra);

        ArrayList<Integer> T14n0475List = new ArrayList<>();
        T14n0475List.add(R.string.開經偈);
        Chapter T14n0475 = new Chapter("T14n0475", R.string.T14n0475, R.string.T14n0475_fullName,"維摩詰經");
        T14n0475.masterId = R.string.master_JIU_MO;
        T14n0475.openGathaSets = T14n0475List;
        // totalVolumes is assigned after openGathaSets here; the order of these field assignments
        // has no effect since nothing reads the Chapter until a row is bound.
        T14n0475.totalVolumes = 3;
        T14n0475.hasEntry = true;
        sutras.add(T14n0475);

        ArrayList<Integer> T13n0423List = new ArrayList<>();
        T13n0423List.add(R.string.開經偈);
        Chapter T13n0423 = new Chapter("T13n0423", R.string.T13n0423, R.string.T13n0423,"僧伽吒經");
        T13n0423.masterId = R.string.master_月婆首那;
        T13n0423.openGathaSets = T13n0423List;
        T13n0423.totalVolumes = 4;
        T13n0423.hasEntry = true;
        sutras.add(T13n0423);

    }

    /**
     * Called only from row click listeners, which exist only after onActivityCreated has set
     * context, so context is non-null whenever this runs.
     */
    private void startSutraPage(String sutraId, int sutraNameStringId, String sutraContentFileName, int masterId, int totalVos, ArrayList<Integer> openGathaSets, boolean hasEntry)
    {
        //Create new Intent
        Intent sutraPageIntent = new Intent();

        // The target is named by a string, so renaming or moving SutraMainPage will not be caught
        // at compile time and this string must be updated with it; Android also requires that
        // activity to be declared in the manifest for the explicit Intent to resolve.
        sutraPageIntent.setClassName(context,"studio.jalvetra.printbuddha.SutraMainPage");

        //Set Transition parameters
        sutraPageIntent.putExtra("sutraId", sutraId);
        sutraPageIntent.putExtra("masterId", masterId);
        sutraPageIntent.putExtra("sutraNameStringId", sutraNameStringId);
        sutraPageIntent.putExtra("sutraContentFileName", sutraContentFileName);
        sutraPageIntent.putExtra("totalVos", totalVos);
        // putIntegerArrayListExtra keeps the gatha ids in list order, which is how SutraMainPage
        // receives them.
        sutraPageIntent.putIntegerArrayListExtra("openGathaSets", openGathaSets);
        sutraPageIntent.putExtra("hasEntry", hasEntry);
        // Hard-coded to false for every launch from this fragment, whatever Chapter is tapped.
        sutraPageIntent.putExtra("isMantra", false);
        // Suppresses the window transition animation when SutraMainPage opens.
        sutraPageIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(sutraPageIntent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // By this point onCreate has filled sutras and onCreateView has set rootView, both of
        // which the lines below read.
        super.onActivityCreated(savedInstanceState);

        activity = this.getActivity();
        context = activity;
        // The cast needs the app's Application class to be AppController, otherwise it throws
        // ClassCastException.
        appController = (AppController) activity.getApplication();

        //list view
        recyclerView = this.rootView.findViewById(R.id.list_view);

        //set layout manager for the dynamic list
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(orientation);
        recyclerView.setLayoutManager(layoutManager);
        // LinearLayout.VERTICAL and RecyclerView's vertical constant share the value 1, so the one
        // orientation field fits both the layout manager and the divider.
        recyclerView.addItemDecoration(new DividerItemDecoration(context, orientation));

        // create an Object for Adapter
        adapter = new SutraCaseAdapter(context, sutras, recyclerView, orientation);

        // set the adapter object to the RecyclerView
        recyclerView.setAdapter(adapter);
    }

    /**
     * Declared with the raw Adapter type, so holders arrive as plain RecyclerView.ViewHolder and
     * onBindViewHolder casts them back.
     */
    private class SutraCaseAdapter extends RecyclerView.Adapter  {

        private Context context;
        private List<Chapter> sutras;
        private LayoutInflater inflater;

        public SutraCaseAdapter(Context context, List<Chapter> sutras, RecyclerView recyclerView, int orientation) {
            this.context = context;
            this.sutras = sutras;
            // Writes the passed RecyclerView into the outer fragment's field; the caller passes
            // that same field, so the value does not change.
            SutraCaseFragment.this.recyclerView = recyclerView;
            // The inflater taken from the context is kept for every row that inflateViewHolder
            // creates.
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public int getItemCount() {
            // Row count follows the list size, fourteen for the catalogue built in onCreate.
            return sutras.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is passed through but inflateViewHolder ignores it, so every row uses one
            // layout.
            return  inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because inflateViewHolder is the only place holders are made and it
            // only ever returns SutraViewHolder.
            bindItem((SutraCaseAdapter.SutraViewHolder) holder, position);
        }


        public void bindItem(final SutraCaseAdapter.SutraViewHolder holder, int position) {
            // Declared final so the click listener below captures this exact Chapter for the row
            // being bound.
            final Chapter chapter = sutras.get(position);
            // nameStringId and subtitleStringId are string resource ids, so setText(int) resolves
            // them as resources.
            holder.titleView.setText(chapter.nameStringId);
            // The shared static typeface is applied only to the title; the subtitle keeps the font
            // from the row layout.
            holder.titleView.setTypeface(AppController.mainTypeface);
            holder.subtitleView.setText(chapter.subtitleStringId);
            // A new listener replaces the old one on every bind, so a recycled row opens the
            // Chapter at its current position, not the one it showed before.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Start the sutra page by the name
                    startSutraPage(chapter.sutraId, chapter.nameStringId, chapter.contentFileName, chapter.masterId, chapter.totalVolumes, chapter.openGathaSets, chapter.hasEntry);
                }
            });
        }

        public SutraViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row itself; parent is still
            // passed so the layout parameters from the item layout are kept.
            View item = inflater.inflate(R.layout.recycler_item, parent, false);
            return new SutraViewHolder(item);
        }

        /**
         * Looks up the two text views once per inflated row so that rebinding a recycled row does
         * not search the view tree again.
         */
        public class SutraViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView subtitleView;

            public SutraViewHolder(View itemView) {
                super(itemView);
                this.titleView = itemView.findViewById(R.id.info_text);
                this.subtitleView = itemView.findViewById(R.id.subtitle_text);
            }
        }
    }

}
