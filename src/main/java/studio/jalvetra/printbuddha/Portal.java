/*
 * Hosts the main screen: a swipeable pager of four fragments (sutra, mantra, dictionary and about)
 * tied to a tab bar whose icons are tinted black when selected and white otherwise. The page
 * listener keeps selectedTab in step with the pager. That index sets the first tint, is saved
 * across recreation and picks which fragment gets the back key. Each resume asks the application
 * to load fonts and the dictionary.
 */
package studio.jalvetra.printbuddha;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class Portal extends AppCompatActivity {

    final String						logTag = "-- Portal --";
    Context									context;
    AppController						app;
    /** The pager widget, which allows swiping horizontally between the portal pages. */
    private ViewPager viewPager;

    /** The pager adapter, which provides the pages to the view pager widget. */
    private PortalPagerAdapter pagerAdapter;

    private TabLayout portalTabs;

    /**
     * Filled in onCreate before the pager is set up, because getPageTitle reads it when the tabs
     * are paired with the pager.
     */
    private ArrayList<String>       tabTitles;
    int                         selectedColor;
    int                         unselectedColor;
    /**
     * Bundle key for selectedTab, written in onSaveInstanceState and read back in onCreate.
     */
    final String                stateKey = "tabSelectIndex";
    /**
     * Index into the fragment list, from 0 to 3; it starts at the first page unless a saved value
     * is restored.
     */
    private int                 selectedTab = 0;

    private void applySelectedColor(TabLayout.Tab selectedTab){
        // SRC_IN keeps the icon's shape and replaces its colour with the tint.
        selectedTab.getIcon().setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
    }


    private void applyUnselectedColor(TabLayout.Tab unselectedTab){
        unselectedTab.getIcon().setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
    }


    private void setupViewPager(){
        viewPager = findViewById(R.id.viewPager);

        SutraCaseFragment sutraCaseFragment = new SutraCaseFragment();
        MantraPageFragment mantraPageFragment = new MantraPageFragment();
        DictionaryFragment dictionaryFragment = new DictionaryFragment();
        AboutPage aboutPage = new AboutPage();

        // The order here fixes each page's index: 0 sutra, 1 mantra, 2 dictionary, 3 about,
        // matching tabTitles and the icons in setupTabs.
        List<Fragment> portalFragments = new ArrayList<>();
        portalFragments.add(sutraCaseFragment);
        portalFragments.add(mantraPageFragment);
        portalFragments.add(dictionaryFragment);
        portalFragments.add(aboutPage);


        // initialize the pager adapter
        pagerAdapter = new PortalPagerAdapter(getSupportFragmentManager(), portalFragments);

        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new PageChangeListener());

    }



    private void setupTabs(){
        // Selected icons are tinted black, the rest white.
        selectedColor = Color.BLACK;

        unselectedColor = Color.WHITE;
        portalTabs = findViewById(R.id.portalTabs);
        TabLayout.Tab[] tabs = new TabLayout.Tab[4];
        tabs[0] = portalTabs.newTab();
        tabs[1] = portalTabs.newTab();
        tabs[2] = portalTabs.newTab();
        tabs[3] = portalTabs.newTab();
        portalTabs.addTab(tabs[0]);
        portalTabs.addTab(tabs[1]);
        portalTabs.addTab(tabs[2]);
        portalTabs.addTab(tabs[3]);

        // Needs viewPager and its adapter, so setupViewPager must run before this method.
        portalTabs.setupWithViewPager(viewPager);

        // Icons are set by index after pairing, so they follow the page order set in
        // setupViewPager.
        portalTabs.getTabAt(0).setIcon(R.drawable.ic_book);
        portalTabs.getTabAt(1).setIcon(R.drawable.ic_mantra);
        portalTabs.getTabAt(2).setIcon(R.drawable.ic_dictionary);
        portalTabs.getTabAt(3).setIcon(R.drawable.ic_about);


        // The super calls keep the pager moving to the chosen tab; the overrides only add the
        // tint.
        portalTabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);

                applySelectedColor(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                applyUnselectedColor(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }
        });


        // Every tab starts white and then the restored or default tab is tinted black; later
        // changes go through the listener above.
        applyUnselectedColor(portalTabs.getTabAt(0));
        applyUnselectedColor(portalTabs.getTabAt(1));
        applyUnselectedColor(portalTabs.getTabAt(2));
        applyUnselectedColor(portalTabs.getTabAt(3));
        applySelectedColor(portalTabs.getTabAt(selectedTab));


    }


    /**
     * Records the selected page index when the page changes.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int position) {

            // Read by onKeyDown and saved in onSaveInstanceState.
            selectedTab = position;
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }


    /**
     * Pager to manage the fragments
     */
    class PortalPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;


        /**
         * FragmentPagerAdapter calls getItem only for a position that has no fragment in the
         * FragmentManager yet.
         */
        public PortalPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }


        @Override
        public Fragment getItem(int position) {

            return this.fragments.get(position);
        }

        @Override
        public int getCount() {

            return this.fragments.size();
        }

        /**
         * @param position The position of the title requested
         * @return A title for the requested page
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // Indexes tabTitles by position, so it needs one title for each fragment.
            return tabTitles.get(position);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        app = (AppController) getApplication();

        // Null on a first launch; after recreation the saved tab index comes back, defaulting to
        // 0.
        if(savedInstanceState!=null){
            selectedTab = savedInstanceState.getInt(stateKey, 0);
        }

        setContentView(R.layout.activity_portal);

        tabTitles = new ArrayList<>();
        tabTitles.add(getString(R.string.sutra));
        tabTitles.add(getString(R.string.mantra));
        tabTitles.add(getString(R.string.dictionary));
        tabTitles.add(getString(R.string.about));

        // Pager first, then tabs, because setupTabs pairs the tab bar with viewPager.
        setupViewPager();
        setupTabs();

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Lets the dictionary page handle the back key first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is passed to the current page; other keys go straight to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try{
                // The fragment the pager shows, which after recreation is the restored one.
                Fragment fragment = (Fragment) pagerAdapter.instantiateItem(viewPager, selectedTab);
                // Commits any fragment transaction that instantiateItem began, as the adapter's
                // update cycle expects.
                pagerAdapter.finishUpdate(viewPager);
                if(fragment instanceof DictionaryFragment){
                    // True means the dictionary page used the back press; false lets the activity
                    // handle it.
                    boolean dictionBackResult = ((DictionaryFragment) fragment).handleBack();

                    if (dictionBackResult) {
                        return true;
                    }

                }
            }catch(Exception e){
                // On any error the back key falls back to the default behaviour.
                return super.onKeyDown(keyCode, event);
            }

        }
        return super.onKeyDown(keyCode, event);
    }





    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including when the splash screen moved on before its load had
        // finished.
        app.loadFontIfNeeded();
        app.loadDictionaryIfNeeded();


    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(outState!=null){
            // Stored so that onCreate can restore the tab index and its tint after recreation.
            outState.putInt(stateKey, selectedTab);
        }
        super.onSaveInstanceState(outState);
    }
}
