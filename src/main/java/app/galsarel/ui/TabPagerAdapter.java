package app.galsarel.ui;

import android.app.Fragment;
import android.app.FragmentManager;

import androidx.legacy.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment pager adapter holding titled pages.
 */
public class TabPagerAdapter extends FragmentPagerAdapter
	{
    /**
     * Parallel to titles: index i in both lists describes the same page. addPage is the only
     * writer and keeps the two lists in step.
     */
    private final List<Fragment> fragments = new ArrayList<Fragment>();
    private final List<CharSequence> titles = new ArrayList<CharSequence>();

    public TabPagerAdapter(FragmentManager fm)
    	{
		super(fm);
		}

	@Override
	public int getCount()
		{
        return fragments.size();
		}

    @Override
	public CharSequence getPageTitle(int position)
    	{
    	// An out-of-range position throws IndexOutOfBoundsException from the list.
    	return titles.get(position);
    	}
	
    @Override
	public Fragment getItem(int position)
    	{
    	return fragments.get(position);
    	}

    /**
     * Add a page to the fragment pager.
     * 
     * @param fragment The fragment shown for the page
     * @param title Title of the page
     */
    public void addPage(Fragment fragment, CharSequence title)
    	{
    	fragments.add(fragment);
    	titles.add(title);
    	}

	}
