/*
 * Base fragment that routes view state through three hooks that subclasses override:
 * initFromArguments on first creation, saveState and restoreState after that. State is also copied
 * into an in-memory Bundle when the view is destroyed. A view rebuilt from the back stack is
 * therefore restored without a bundle from the system.
 */
package app.dialog;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

public abstract class StatefulFragment extends Fragment {

    private boolean viewReady;
    private Bundle savedState;

    protected void initFromArguments(Bundle _args) {
    }
    protected void restoreState(Bundle _state) {
    }
    protected void saveState(Bundle _state) {
    }
    /* Fragment */

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (savedState==null) {
            savedState = new Bundle();
        }
        saveState(savedState);
    }
    @Override
    public void onSaveInstanceState(Bundle _state) {
        super.onSaveInstanceState(_state);
        // Skipped until a view has been created, so saveState never runs before there are views to
        // read.
        if (viewReady) {
            saveState(_state);
        }
    }
    @Override
    public void onViewCreated(View _view, Bundle _state) {
        super.onViewCreated(_view, _state);
        viewReady = true;
        // The system bundle wins first, then the copy saved in onDestroyView; only when neither
        // exists are the arguments used.
        if (_state!=null) {
            restoreState(_state);

        } else if (savedState!=null) {
            restoreState(savedState);

        } else {
            initFromArguments(getArguments());
        }
    }

}
