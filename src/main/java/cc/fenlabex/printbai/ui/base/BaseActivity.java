package cc.fenlabex.printbai.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cc.fenlabex.printbai.R;

import com.google.android.material.navigation.NavigationView;

/**
 * 模板类、创建 toolbar、drawer、fragement
 */
public abstract class BaseActivity extends BaseAppActivity {

    /**
     * 1. findViews()
     * 2. onPreInit()
     * 3. onFragmentManagerReady
     * 4. onInflateContent
     * 5. setupToolbar
     * 6. setupNavigation
     * 7. setupDrawer
     */
    private void initialize() {
        // findViews must run first. Every later hook gets the fields it sets, and those fields are
        // null before it runs. onPreInit runs before the content hooks, so data read there (such
        // as intent extras) is available to them.
        findViews();
        onPreInit();
        onFragmentManagerReady(fragmentManager, R.id.fl_content);
        onInflateContent(inflater, contentFrame);
        setupToolbar(toolbar);
        setupNavigation();
        setupDrawer();
    }

    private void findViews() {
        fragmentManager = getSupportFragmentManager();
        toolbar = findViewById(R.id.toolbar);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        contentFrame = findViewById(R.id.fl_content);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
    }

    /**
     * The lookup is by container id, not by class. If a fragment of another class sits in
     * contentId, the unchecked cast fails in the caller. If reflection fails, this returns null.
     * The class needs an accessible no-argument constructor.
     */
    protected <T extends Fragment> T getOrCreateFragment(Class<T> clazz) {
        Fragment fragment = fragmentManager.findFragmentById(contentId);
        if (fragment == null) {
            try {
                fragment = clazz.newInstance();
                // commit() only schedules the add. A second call before it executes finds nothing
                // and adds a second fragment.
                addFragment(fragment, contentId);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
        return (T) fragment;
    }

    protected DrawerLayout drawerLayout;
    protected FrameLayout contentFrame;
    protected Toolbar toolbar;
    protected LayoutInflater inflater;
    protected FragmentManager fragmentManager;
    protected NavigationView navigationView;
    /**
     * Defaults to the frame used in findViews. A subclass may point it elsewhere before calling
     * getOrCreateFragment.
     */
    protected int contentId = R.id.fl_content;

    /**
     * inflate contentView and look for your view widgets
     * this method is not neccessary
     */
    protected void onInflateContent(LayoutInflater inflater, ViewGroup container) {
    }

    /**
     * you must setup your toolbar this method
     */
    protected abstract void setupToolbar(Toolbar toolbar);

    /**
     * you must setup your NavigationView in this method
     */
    protected abstract void setupNavigation();

    /**
     * you must setup your DrawerLayout in this method
     */
    protected abstract void setupDrawer();

    /**
     * you should deal with essential jobs before initialization, such as intent extras data.
     * this method called by super.onCreate(Bundle savedInstanceState)
     */
    protected void onPreInit() {
    }

    /**
     * You should simoultaneously restore the fragment stack when you override this method
     */
    protected void onFragmentManagerReady(FragmentManager fragmentManager, int contentId) {
    }

    protected void addFragment(Fragment fragment, int contentId) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(contentId, fragment);
        // commit() throws IllegalStateException if called after the activity state has been saved.
        transaction.commit();
    }

    /**
     * BaseActivity 加载 activity_base layout
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before initialize(), because findViews looks up views from this layout.
        // super.onCreate has already applied the language.
        setContentView(R.layout.activity_base);
        initialize();
    }

}
