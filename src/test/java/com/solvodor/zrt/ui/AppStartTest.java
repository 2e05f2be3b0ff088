package com.solvodor.zrt.ui;

import android.content.Intent;

import com.solvodor.zrt.AppTestCase;
import com.solvodor.zrt.service.BellService;
import com.solvodor.zrt.ui.activity.AddBellGuideActivity;
import com.solvodor.zrt.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTestCase {

    @Test
    public void appStartWithNoBellOpensTheGuide() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddBellGuideActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(BellService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }
}
