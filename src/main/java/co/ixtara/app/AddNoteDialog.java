package co.ixtara.app;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.jarir.reader.R;

/**
 * Writes the note of a highlight: Save makes the record a note holding the text written (a note's
 * own text is offered for editing) and tells the callback.
 */
public class AddNoteDialog extends DialogFragment {

    public interface Callback {
        void onSaved();
    }

    private MarkRecord note;
    private Callback callback;

    public AddNoteDialog() {
    }

    public AddNoteDialog(FragmentActivity activity, MarkRecord note, Callback callback) {
        this.note = note;
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (note == null) {
            // Recreated without its record: there is nothing to write
            dismissAllowingStateLoss();
            return new Dialog(requireContext());
        }
        final EditText input = new EditText(requireContext());
        input.setMinLines(3);
        if (note.getType() == MarkRecord.TYPE_NOTE) {
            input.setText(note.getText());
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.note)
                .setView(input)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    String text = input.getText().toString().trim();
                    if (text.isEmpty() && note.getType() != MarkRecord.TYPE_NOTE) {
                        return;
                    }
                    note.type = MarkRecord.TYPE_NOTE;
                    note.setText(text);
                    callback.onSaved();
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
