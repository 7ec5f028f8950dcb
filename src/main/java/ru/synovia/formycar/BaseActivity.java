package ru.synovia.formycar;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.synovia.formycar.utils.Utils;

/**
 * Fragment host. Each screen lives in frame_layout and is tagged with the id of the layout it
 * inflates (or with a given tag), so it can be found and checked again by that id.
 */
public class BaseActivity extends AppCompatActivity {

    protected DrawerLayout drawer;
    protected ActionBarDrawerToggle toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The drawer icon is shown only on a root screen; with a back stack home acts as back.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (toggle != null)
                    toggle.setDrawerIndicatorEnabled(getCountFragment() == 0);
            }
        });
    }

    public void newFragment(Fragment fragment, int layoutId, boolean addToBackStack) {
        newFragment(fragment, String.valueOf(layoutId), addToBackStack);
    }

    /**
     * A screen added without the back stack becomes the new root: the back stack is cleared first.
     */
    public void newFragment(Fragment fragment, String tag, boolean addToBackStack) {
        if (!addToBackStack)
            clearBackStack();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_layout, fragment, tag);
        if (addToBackStack)
            transaction.addToBackStack(tag);
        transaction.commit();
    }

    public Fragment getFragment(int layoutId) {
        return getSupportFragmentManager().findFragmentByTag(String.valueOf(layoutId));
    }

    public boolean isVisibleFragment(int layoutId) {
        Fragment fragment = getFragment(layoutId);
        return fragment != null && fragment.isVisible();
    }

    public Fragment getVisibleFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    public int getCountFragment() {
        return getSupportFragmentManager().getBackStackEntryCount();
    }

    public void backFragmet() {
        getSupportFragmentManager().popBackStack();
    }

    public void clearBackStack() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Rebuilds the options menu, so the visible screen reloads the cart badge.
     */
    public void refreshMenu() {
        invalidateOptionsMenu();
    }

    public static boolean checkInternet(Context context) {
        return Utils.isInternetOn(context);
    }
}
