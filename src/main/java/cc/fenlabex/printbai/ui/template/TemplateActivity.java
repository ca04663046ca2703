/*
 * Hosts the template screen: a ViewPager with the online fragment at index 0 and the local
 * fragment at index 1, kept in step with a segmented control in both directions. Picking a segment
 * moves the pager, and swiping to a page checks the matching segment. Both fragments come from
 * their getInstance singletons, and the toolbar's back arrow finishes the activity.
 */
package cc.fenlabex.printbai.ui.template;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cc.fenlabex.printbai.R;
import cc.fenlabex.printbai.adapter.ViewPagerAdapter;
import cc.fenlabex.printbai.ui.base.BaseAppActivity;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class TemplateActivity extends BaseAppActivity {
    private SegmentedGroup segmentedGroup;
    private ViewPager viewPager;
    private Toolbar toolbar;
    private List<Fragment> fragments;

    /**
     * The segment-to-page mapping must match the order of `fragments`; reordering that list means
     * changing this mapping and onPageSelected too.
     */
    private void bindSegmentListener() {
        segmentedGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_local: {
                    viewPager.setCurrentItem(1);
                }
                break;
                case R.id.rb_online: {
                    viewPager.setCurrentItem(0);
                }
                break;
                default:
            }
        });
    }



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);
        segmentedGroup = findViewById(R.id.sg_paper_type);
        getSupportFragmentManager();
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left_black_24dp);
        toolbar.setNavigationOnClickListener((v)->{
            finish();
        });

        fragments = new ArrayList<>();
        fragments.add(OnlineTemplateFragment.getInstance());
        fragments.add(LocalTemplateFragment.getInstance());


        viewPager = findViewById(R.id.viewpager);
        // With this behavior only the page on screen is resumed; the other fragment stays started.
        ViewPagerAdapter adapter = new ViewPagerAdapter(
                getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, fragments);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Checking a segment here fires the segment listener, which asks for the page
                // already shown, so the round trip stops there.
                if (position == 0) {
                    segmentedGroup.check(R.id.rb_online);
                } else {
                    segmentedGroup.check(R.id.rb_local);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        bindSegmentListener();
    }


}
