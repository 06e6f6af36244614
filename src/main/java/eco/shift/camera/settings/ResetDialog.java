package eco.shift.camera.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import eco.shift.camera.R;

/**
 * Asks before the settings are restored to their defaults. Only the reset button reaches the
 * listener; cancel and back just close the dialog.
 */
public class ResetDialog extends DialogFragment {

    public interface OnResetListener {
        void onReset();
    }

    private OnResetListener mOnResetListener;

    public void setOnResetListener(OnResetListener listener) {
        mOnResetListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_camera_setting_reset, container, false);
        view.findViewById(R.id.tv_cancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.tv_reset).setOnClickListener(v -> {
            // Dismissed first: the listener may finish the activity that holds this dialog.
            dismiss();
            if (mOnResetListener != null) {
                mOnResetListener.onReset();
            }
        });
        return view;
    }
}
