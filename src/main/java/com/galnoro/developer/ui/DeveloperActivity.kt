/*
 * Hosts a four-page developer screen. onCreate inflates the layout, sets a gray status bar and
 * attaches a SectionsPagerAdapter to the ViewPager with id container. The adapter maps positions 0
 * to 3 to the verify, cognition, file-transfer and setting fragments.
 */
package com.galnoro.developer.ui

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import com.galnoro.common.R

class DeveloperActivity : AppCompatActivity() {
    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_developer)
        window.statusBarColor = Color.GRAY

        // The support fragment manager is used because every page is a support-library Fragment.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        findViewById<ViewPager>(R.id.container).adapter = mSectionsPagerAdapter
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // getItem is called to instantiate the fragment for the given page.
            return when(position){
                0 -> VerifyFragment()
                1 -> CognitionFragment()
                2 -> FileTransferFragment()
                3 -> SettingFragment()
                else -> Fragment()
            }

        }

        /**
         * Must match the number of branches in getItem. A larger count would show blank pages.
         */
        override fun getCount(): Int {
            return 4
        }
    }

}
