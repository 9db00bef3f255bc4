package com.valtavio.BibleNIVStudyFree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import android.app.Activity;
import android.view.LayoutInflater;

@RunWith(RobolectricTestRunner.class)
public class ScratchEpisodeTmp {
    @Test
    public void t() throws Exception {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MARK1");
        LayoutInflater.from(a).inflate(R.layout.audio_episode_main, null);
        System.out.println("MARK2");
        LayoutInflater.from(a).inflate(R.layout.episode_controls, null);
        System.out.println("MARK3");
    }
}
