/*
 * Main tab screen: five fragment tabs on a FragmentTabHost with home selected first, an optional
 * jump into a target activity named by the base class's intent fields, and a double back press
 * that ends the process. The back-press window is a static flag set on the first press and cleared
 * by a Timer task after two seconds or in onDestroy; a second press while it is set finishes and
 * exits.
 */
package net.calvaren.manhealth.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import net.calvaren.manhealth.R;
import net.calvaren.manhealth.ui.common.CommonFragmentActivity;
import net.calvaren.manhealth.ui.doctor.DoctorFragment;
import net.calvaren.manhealth.ui.home.HomeFragment;
import net.calvaren.manhealth.ui.knowledge.KnowledgeFragment;
import net.calvaren.manhealth.ui.medical.SelfDiagnoseFragment;
import net.calvaren.manhealth.ui.test.TestFragment;

public class MainActivity extends CommonFragmentActivity {

    public static final String TAB_SELF_DIAGNOSE_TAG = "self";
    public static final String TAB_DOCTOR_TAG = "doctor";
    public static final String TAB_HOME_TAG = "home";
    public static final String TAB_TEST_TAG = "test";
    public static final String TAB_KNOWLEDGE_TAG = "knowledge";

    /**
     * This flag is static, so the back-press state outlives this instance and is shared across
     * instances.
     */
    private static Boolean isExit = false;
    /**
     * One Timer per instance; its thread lives until onDestroy cancels it.
     */
    private Timer timerExit = new Timer();

    @Override
    protected String tag() {
        return MainActivity.class.getName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Tabs are built before any target activity is started, so the tab screen is ready beneath
        // it.
        initView();

        // 打开目标的界面
        if (intentTargetClsName != null) {
            // The target opens above the tab screen, which stays beneath it; the extra is added
            // only when both its name and its value are set.
            try {
                Intent i = new Intent(this, Class.forName(intentTargetClsName));
                if (intentParamName != null && intentParamValue != null) {
                    i.putExtra(intentParamName, intentParamValue);
                }
                startActivity(i);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                // An unknown class name also closes this screen after printing the trace.
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Ends this instance's timer thread. A window cut short here is closed, so the next
        // instance's first back press asks again.
        timerExit.cancel();
        isExit = false;
        super.onDestroy();
    }

    /**
     * Each tab gets its own inflated indicator from tab_item with an icon and a title, except
     * home, which uses tab_item_icon with only an icon; tabs appear in the order added, so home
     * sits in the middle.
     */
    private void initView() {
        FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before addTab, and R.id.real_tab_content is the container that holds the
        // shown fragment.
        tabHost.setup(this, getSupportFragmentManager(), R.id.real_tab_content);

        // 事件监听
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            // The listener does nothing; tab switching is left to FragmentTabHost.
            @Override
            public void onTabChanged(String tabId) {
            }
        });

        View viewTabIndicatorSelf;
        ImageView ivSelf;
        TextView tvSelfTitle;

        viewTabIndicatorSelf = LayoutInflater.from(MainActivity.this).inflate(R.layout.tab_item, null);
        ivSelf = (ImageView) viewTabIndicatorSelf.findViewById(R.id.icon_iv);
        ivSelf.setBackgroundResource(R.drawable.tab_self_diagnose);
        tvSelfTitle = (TextView) viewTabIndicatorSelf.findViewById(R.id.title_tv);
        tvSelfTitle.setText(R.string.title_self_diagnose);
        // The tag given to newTabSpec is what setCurrentTabByTag later uses to pick home.
        tabHost.addTab(tabHost.newTabSpec(TAB_SELF_DIAGNOSE_TAG).setIndicator(viewTabIndicatorSelf),
                SelfDiagnoseFragment.class, null);

        View viewTabIndicatorDoctor = LayoutInflater.from(MainActivity.this).inflate(R.layout.tab_item, null);
        ImageView ivDoctor = (ImageView) viewTabIndicatorDoctor.findViewById(R.id.icon_iv);
        ivDoctor.setBackgroundResource(R.drawable.tab_doctor);
        TextView tvDoctorTitle = (TextView) viewTabIndicatorDoctor.findViewById(R.id.title_tv);
        tvDoctorTitle.setText(R.string.title_doctor);
        tabHost.addTab(tabHost.newTabSpec(TAB_DOCTOR_TAG).setIndicator(viewTabIndicatorDoctor),
                DoctorFragment.class, null);

        View viewTabIndicatorHome = LayoutInflater.from(MainActivity.this).inflate(R.layout.tab_item_icon, null);
        ImageView ivHome = (ImageView) viewTabIndicatorHome.findViewById(R.id.icon_iv);
        ivHome.setBackgroundResource(R.drawable.tab_home);
        tabHost.addTab(tabHost.newTabSpec(TAB_HOME_TAG).setIndicator(viewTabIndicatorHome),
                HomeFragment.class, null);

        View viewTabIndicatorTest = LayoutInflater.from(MainActivity.this).inflate(R.layout.tab_item, null);
        ImageView ivTest = (ImageView) viewTabIndicatorTest.findViewById(R.id.icon_iv);
        ivTest.setBackgroundResource(R.drawable.tab_test);
        TextView tvTestTitle = (TextView) viewTabIndicatorTest.findViewById(R.id.title_tv);
        tvTestTitle.setText(R.string.title_test);
        tabHost.addTab(tabHost.newTabSpec(TAB_TEST_TAG).setIndicator(viewTabIndicatorTest),
                TestFragment.class, null);

        View viewTabIndicatorKnowledge = LayoutInflater.from(MainActivity.this).inflate(R.layout.tab_item, null);
        ImageView ivKnowledge = (ImageView) viewTabIndicatorKnowledge.findViewById(R.id.icon_iv);
        ivKnowledge.setBackgroundResource(R.drawable.tab_knowledge);
        TextView tvKnowledgeTitle = (TextView) viewTabIndicatorKnowledge.findViewById(R.id.title_tv);
        tvKnowledgeTitle.setText(R.string.title_knowledge);
        tabHost.addTab(tabHost.newTabSpec(TAB_KNOWLEDGE_TAG).setIndicator(viewTabIndicatorKnowledge),
                KnowledgeFragment.class, null);

        // 设置默认tab
        tabHost.setCurrentTabByTag(TAB_HOME_TAG);

        // 清除选项卡之间的分割线
        tabHost.getTabWidget().setDividerDrawable(null);
    }

    /**
     * A press at 0 s shows the toast; a press at 1.5 s finishes and exits, while one at 2.5 s only
     * shows the toast again. The method returns false for every key, back included.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isExit == false) {
                isExit = true;
                Toast.makeText(this, "再按一次返回键关闭程序", Toast.LENGTH_SHORT).show();
                // A TimerTask can be scheduled only once, so each window gets its own.
                timerExit.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer's thread, not the UI thread.
                        isExit = false;
                    }
                }, 2000);
            } else {
                finish();
                // Ends the whole process, not just this activity.
                System.exit(0);
            }
        }
        return false;
    }

}
