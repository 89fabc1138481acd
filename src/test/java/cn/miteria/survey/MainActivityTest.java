package cn.miteria.survey;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.SurveyServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {
    SurveyServerStandIn server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void launch() throws Exception {
        server = new SurveyServerStandIn(0);
        prefs().edit().putString("serverUrl", server.url()).putString("updateServer", server.url())
                .putString("accountServerUrl", server.url()).putBoolean("baiduPrivacy", true).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        server.close();
    }

    @Test
    public void demoDataFillsRecordsAndMap() throws Exception {
        button(activity, "生成演示数据").performClick();
        assertTrue(activity.recordsView.getText().toString().contains("demo-"));
        button(activity, "蜂窝热力图").performClick();
        assertFalse(activity.mapView.getBaiduMap().overlays.isEmpty());
    }
}
