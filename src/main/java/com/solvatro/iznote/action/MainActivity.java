/*
 * Builds the app's main screen: a ViewPager of five fragments (home, notebook, friend circle,
 * mine, collection), a tab strip that titles the pages, and a row of buttons that jump to pages.
 * The frags list is the one source read by the adapter's count, items and titles and by the
 * page-change listener, so its order fixes both tab positions and button indices. On each page
 * change the matching radio button is checked and the note title and content views are hidden only
 * on the friend circle page. onCreate also starts the app update check, and Back exits only when
 * pressed twice within two seconds.
 */
package com.solvatro.iznote.action;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.solvatro.iznote.R;
import com.solvatro.iznote.iosimpl.UpdateApp;
import com.solvatro.iznote.util.CommonUtil;
import com.solvatro.iznote.util.StaticUtil;

import java.util.ArrayList;
import java.util.List;

import org.peltevia.utils.Util;

/**
 * 项目主页面 包括首页,笔记本,朋友圈和我等部分
 * 
 *
 */

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private ImageView bgImage;
    private TextView tvNoteTitle;
    private TextView tvNoteContent;
    private RadioButton homeTab, noteBookTab, friendCircleTab, mineTab;
    private ViewPager vpMain;
    private RadioGroup mainRadio;
    /**
     * Time of the last first Back press; it starts at 0, so the very first press always just shows
     * the hint.
     */
    private long exitTime;
    private UpdateApp uApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        vpMain = (ViewPager) findViewById(R.id.vp_main);
        mainRadio = (RadioGroup) findViewById(R.id.main_radio);
        // Each of these five views maps to a fixed page index in onClick (haaa 0, hbbb 1, hddd 2,
        // heee 3, hccc 4), which has to match the order of frags.
        findViewById(R.id.haaa).setOnClickListener(this);
        findViewById(R.id.hbbb).setOnClickListener(this);
        findViewById(R.id.hddd).setOnClickListener(this);
        findViewById(R.id.heee).setOnClickListener(this);
        findViewById(R.id.hccc).setOnClickListener(this);

        PagerSlidingTabStrip vpTitle = (PagerSlidingTabStrip) findViewById(R.id.vp_title);
        bgImage = (ImageView) findViewById(R.id.bg);
        tvNoteTitle = (TextView) findViewById(R.id.tv_noteTitle);
        tvNoteContent = (TextView) findViewById(R.id.tv_noteContent);

        CommonUtil.setActionBarBacground(this, R.drawable.path2_default_homebg, 100,
                StaticUtil.DEFAULT_TITLE_BACKGROUND_COLOR);

        // Anonymous ArrayList subclass filled in an instance initializer; the serialVersionUID is
        // there because ArrayList is Serializable.
        final List<Pair<String, Fragment>> frags = new ArrayList<Pair<String, Fragment>>() {
            private static final long serialVersionUID = 2754584946999543147L;
            {
                add(new Pair<String, Fragment>("首页", new HomeFragment()));
                add(new Pair<String, Fragment>("笔记本", new NoteBookFragment()));
                add(new Pair<String, Fragment>("朋友圈", new FriendCircleFragment()));
                add(new Pair<String, Fragment>("我的", new MineFragment()));
                add(new Pair<String, Fragment>("收藏", new CollectionFragment()));
            }
        };
        // FragmentPagerAdapter keeps created fragments in the fragment manager, so getItem is
        // asked for a page only when it is first needed and the instance is reused afterwards.
        FragmentPagerAdapter mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return frags.size();
            }

            @Override
            public Fragment getItem(int position) {
                return frags.get(position).second;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return frags.get(position).first;
            }
        };
        vpMain.setAdapter(mAdapter);
        // Bound after setAdapter so the strip can read each tab's label from getPageTitle.
        vpTitle.setViewPager(vpMain);
        vpTitle.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageSelected(int pos) {
                if (frags.get(pos).first.equals("朋友圈")) {
                    tvNoteTitle.setVisibility(View.GONE);
                    tvNoteContent.setVisibility(View.GONE);
                } else {
                    tvNoteTitle.setVisibility(View.VISIBLE);
                    tvNoteContent.setVisibility(View.VISIBLE);
                }
            }
        });
        vpTitle.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageSelected(int pos) {
                // Keeps the radio group in step with swipes; it needs a child at every page
                // position, e.g. reaching page 4 checks the fifth child.
                mainRadio.check(mainRadio.getChildAt(pos).getId());
                // Matching is by the literal tab label, so renaming 朋友圈 in frags has to be
                // mirrored here.
                if (frags.get(pos).first.equals("朋友圈")) {
                    tvNoteTitle.setVisibility(View.GONE);
                    tvNoteContent.setVisibility(View.GONE);
                } else {
                    tvNoteTitle.setVisibility(View.VISIBLE);
                    tvNoteContent.setVisibility(View.VISIBLE);
                }
            }
        });

        // The update check begins as soon as the main screen is created.
        uApp = new UpdateApp(this);
        uApp.startUpdate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the background image's drawables when the activity is destroyed.
        Util.unbindDrawables(bgImage);
        bgImage = null;
        System.gc();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.haaa:
                vpMain.setCurrentItem(0);
                break;
            case R.id.hbbb:
                vpMain.setCurrentItem(1);
                break;
            case R.id.hddd:
                vpMain.setCurrentItem(2);
                break;
            case R.id.heee:
                vpMain.setCurrentItem(3);
                break;
            case R.id.hccc:
                vpMain.setCurrentItem(4);
                break;
            default:
                break;
        }
    }

    // 退出程序的功能
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the initial press counts; auto-repeat events from a held key fall through to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // E.g. presses at 10000 and 11500 ms: the first shows the hint and stores 10000, the
            // second sees a 1500 ms gap, not more than 2000, and exits.
            if ((System.currentTimeMillis() - exitTime) > 2000) { // 如果两次按键时间间隔大于2000毫秒,则不退出
                Toast.makeText(getApplication(), "再按一次将退出程序!", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis(); // 更新exitTime
            } else {
                finish();
                // System.exit ends the whole process after finish, not just this activity.
                System.exit(0);
            }
            // Returning true consumes the first press so the default handler does not close the
            // activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
