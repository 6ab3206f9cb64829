package ph.eltaria.recording.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ph.eltaria.recording.IgnoredContact;
import ph.eltaria.recording.R;
import ph.eltaria.recording.activities.IgnoreContactActivity;

/**
 * RecyclerView adapter for the ignore list. The checked state lives on each IgnoredContact; a tap
 * toggles it and tells IgnoreContactActivity whether any row is checked.
 */
public class IgnoreListAdapter extends RecyclerView.Adapter<IgnoreListAdapter.ContactViewHolder> {
    private ArrayList<IgnoredContact> contacts;
    private Context context;

    public IgnoreListAdapter(ArrayList<IgnoredContact> contacts, Context context) {
        this.contacts = contacts;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows. The other methods iterate the list directly and need it to be
        // non-null.
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ContactViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.ignore_contact_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        IgnoredContact contact = contacts.get(position);
        holder.titleText.setText(contact.getTitle());
        holder.numberText.setText(contact.getMobileNumber());
        // The icon follows the contact's own flag, so the mark survives recycling and rebinding.
        holder.checkImage.setImageResource(contact.isChecked() ? R.drawable.selectp : R.drawable.select);
    }

    /**
     * Marks rows only; the caller redraws them.
     */
    public void selectAll() {
        for (IgnoredContact contact : contacts) {
            contact.setChecked(true);
        }
    }

    /**
     * Unmarks rows only; the caller redraws them.
     */
    public void clearSelection() {
        for (IgnoredContact contact : contacts) {
            contact.setChecked(false);
        }
    }

    /**
     * Returns a new list of the same contact objects, in list order. An empty result means nothing
     * is checked.
     */
    public ArrayList<IgnoredContact> getCheckedContacts() {
        ArrayList<IgnoredContact> checkedContacts = new ArrayList<>();
        for (IgnoredContact contact : contacts) {
            if (contact.isChecked()) {
                checkedContacts.add(contact);
            }
        }
        return checkedContacts;
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView numberText;
        public ImageView checkImage;

        public ContactViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.txt_title);
            numberText = (TextView) itemView.findViewById(R.id.txt_number);
            checkImage = (ImageView) itemView.findViewById(R.id.img_check);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The model is toggled and the row redrawn first. The activity then learns
                    // whether at least one row is still checked.
                    int position = getAdapterPosition();
                    IgnoredContact contact = contacts.get(position);
                    contact.setChecked(!contact.isChecked());
                    notifyItemChanged(position);
                    // The whole list is scanned on every tap to reach this answer.
                    IgnoreContactActivity.setIgnoring(getCheckedContacts().size() > 0);
                }
            });
        }
    }
}
