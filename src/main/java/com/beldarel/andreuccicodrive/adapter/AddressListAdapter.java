/*
 * List adapter over addresses pinned locally in Parse under "Address". Mode 2 shows every
 * non-history address plus hint rows, marked by latitude -1, for a missing home or work and a
 * final add-favorite row; mode 3 shows history only. getView binds name and type icon, and for
 * real rows opens a bottom sheet to share, delete or retype the address. Each change goes through
 * notifyDataSetChanged, which is overridden to reload the list from the local store before
 * redrawing.
 */
package com.beldarel.andreuccicodrive.adapter;

import android.app.Dialog;
import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldarel.andreuccicodrive.Address;
import com.beldarel.andreuccicodrive.R;
import com.beldarel.andreuccicodrive.util.ShareHelper;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddressListAdapter extends BaseAdapter {
    protected List<Address> addresses;
    protected Context context;
    protected OnAddressClickListener listener;
    /**
     * Selects the filter in loadAddresses; any value other than 2 or 3 yields an empty list.
     */
    protected int mode;

    @Override
    public Object getItem(int position) {
        return getAddress(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids shift whenever the list is reloaded or resorted.
        return position;
    }

    public AddressListAdapter(Context context, int Mode) {
        this.context = context;
        mode = Mode;
        loadAddresses();
    }

    public void setOnAddressClickListener(OnAddressClickListener addressClickListener) {
        listener = addressClickListener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    public Address getAddress(int position) {
        return addresses.get(position);
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        // Row views are recycled, so every listener below is set again on each call to bind it to
        // this position's address.
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = layoutInflater.inflate(R.layout.addr_item_view, parent, false);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {

                    listener.onAddressClick(getAddress(position), position);
                }

            }
        });

        final Address address = getAddress(position);

        TextView textAddressInfo = (TextView) view.findViewById(R.id.textAddressInfo);
        textAddressInfo.setText(getAddress(position).getName());

        // History entries and any other type keep whatever icon the inflated or recycled row
        // already shows.
        switch (address.getType()) {
            case Address.TYPE_HOME:
                ((ImageView)view.findViewById(R.id.imageAddress)).setImageDrawable(context.getResources().getDrawable(R.drawable.home));
                break;
            case Address.TYPE_WORK:
                ((ImageView)view.findViewById(R.id.imageAddress)).setImageDrawable(context.getResources().getDrawable(R.drawable.work));
                break;
            case Address.TYPE_FAVORITE:
                ((ImageView)view.findViewById(R.id.imageAddress)).setImageDrawable(context.getResources().getDrawable(R.drawable.favorites));
                break;
            case Address.TYPE_HISTORY:
                ((ImageView)view.findViewById(R.id.imageAddress)).setImageDrawable(context.getResources().getDrawable(R.drawable.g4282));
                break;
        }

        ImageButton optionsButton = (ImageButton) view.findViewById(R.id.optionsButton);
        // Latitude -1 marks a hint row built in loadAddresses, which gets no options; real rows
        // show the options button and hide menuOptions.
        if (address.getLatitude()==-1) {
            optionsButton.setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.menuOptions).setVisibility(View.GONE);
            optionsButton.setVisibility(View.VISIBLE);
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final BottomSheetDialog dialogShare = new BottomSheetDialog(parent.getContext());
                    View sheetView = ((LayoutInflater)parent.getContext().getSystemService(parent.getContext().LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.dialog_bottom_share_delete, null);

                    dialogShare.setContentView(sheetView);
                    // The action matching the current type is hidden, e.g. a home address has no
                    // set-home entry; history addresses keep all three.
                    int hiddenActionId = -1;
                    switch (address.getType()) {
                        case Address.TYPE_HOME:
                            hiddenActionId = R.id.fragment_dialog_sethome;
                            break;
                        case Address.TYPE_WORK:
                            hiddenActionId = R.id.fragment_dialog_setwork;
                            break;
                        case Address.TYPE_FAVORITE:
                            hiddenActionId = R.id.fragment_dialog_setfavorite;
                            break;

                    }
                    if (hiddenActionId != -1)
                        sheetView.findViewById(hiddenActionId).setVisibility(View.GONE);

                    dialogShare.show();

                    // Removal asks for confirmation in a second dialog; Yes deletes the address
                    // and reloads through notifyDataSetChanged.
                    sheetView.findViewById(R.id.fragment_dialog_remove).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogShare.dismiss();
                            // custom dialog
                            final Dialog dialog = new Dialog(parent.getContext());
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            dialog.setContentView(R.layout.dialog_confirmation_remove);
                            dialog.findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    dialog.dismiss();
                                }
                            });
                            dialog.findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Acts on the captured address rather than one looked up by
                                    // position, so it targets the row the sheet was opened from
                                    // even if the list changed since.
                                    address.delete();
                                    AddressListAdapter.this.notifyDataSetChanged();
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();
                            
                        }
                    });

                    sheetView.findViewById(R.id.fragment_dialog_share).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogShare.dismiss();
                            new ShareHelper(context).sharePosition(address);
                        }
                    });
                    sheetView.findViewById(R.id.fragment_dialog_sethome).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogShare.dismiss();
                            // An existing home, looked up in a mode 2 list since a mode 3 one
                            // holds none, is demoted to favourite (type 2) before this one takes
                            // type 0, so at most one stored address is home. The work action below
                            // keeps the same rule for type 1.
                            Address oldAddress = new AddressListAdapter(context, 2).findByType(Address.TYPE_HOME);
                            if (oldAddress != null) {
                                oldAddress.setType(Address.TYPE_FAVORITE);
                                oldAddress.save();
                            }
                            address.setType(Address.TYPE_HOME);
                            address.save();
                            AddressListAdapter.this.notifyDataSetChanged();
                        }
                    });

                    sheetView.findViewById(R.id.fragment_dialog_setwork).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogShare.dismiss();
                            Address oldAddress = new AddressListAdapter(context, 2).findByType(Address.TYPE_WORK);
                            if (oldAddress != null) {
                                oldAddress.setType(Address.TYPE_FAVORITE);
                                oldAddress.save();
                            }
                            address.setType(Address.TYPE_WORK);
                            address.save();
                            AddressListAdapter.this.notifyDataSetChanged();
                        }
                    });

                    sheetView.findViewById(R.id.fragment_dialog_setfavorite).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogShare.dismiss();
                            // Favorites are not unique, so no other address is demoted here.
                            address.setType(Address.TYPE_FAVORITE);
                            address.save();
                            AddressListAdapter.this.notifyDataSetChanged();
                        }
                    });

                }
            });
        }

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Reloading before super makes observers redraw from fresh local data, so every change
        // made through this adapter is read back from the local datastore.
        loadAddresses();
        super.notifyDataSetChanged();
    }

    /**
     * Returns the first real address of the given type in current list order, skipping hint rows
     * since they carry latitude -1; null when none matches.
     */
    public Address findByType(int type) {
        for (Address address : addresses)
            if (address.getType() == type && address.getLatitude()!=-1) {
                return address;
            }
        return null;
    }

    /**
     * Rebuilds the list synchronously on the caller's thread; the constructor and every
     * notifyDataSetChanged call run it.
     */
    private void loadAddresses() {
        addresses = new ArrayList<>();

        ParseQuery<ParseObject> query = new ParseQuery("Address");
        query.fromPin("Address");
        try {
            for (ParseObject obj : query.find()) {
                Address address = new Address(obj);
                // Mode 2 keeps every non-history type, mode 3 only history; in both, stored
                // entries with latitude -1 are dropped like hint rows.
                if (((mode == 2) && address.getType() != Address.TYPE_HISTORY) || ((mode == 3) && (address.getType()==Address.TYPE_HISTORY)))
                    if (address.getLatitude() != -1)
                        addresses.add(address);
            }
        } catch (Exception e) {
            // On a failure the list keeps the entries read so far, and mode 2 still adds its hint
            // rows.
            e.printStackTrace();
        }
        if (mode == 2) {
            // Runs after stored entries are in, so a hint is added only when no real address has
            // that type; e.g. a stored home and no work leave home, a work hint and the
            // add-favorite row.
            if (findByType(Address.TYPE_WORK) == null) {
                Address address = new Address();
                address.setType(Address.TYPE_WORK);
                address.setLatitude(-1);
                address.setName(context.getString(R.string.address_hintwork));
                addresses.add(address);
            }
            if (findByType(Address.TYPE_HOME) == null) {
                Address address = new Address();
                address.setType(Address.TYPE_HOME);
                address.setLatitude(-1);
                address.setName(context.getString(R.string.address_hinthome));
                addresses.add(address);
            }
            // The add-favorite row is always appended in mode 2, whatever favorites exist.
            Address address = new Address();
            address.setType(Address.TYPE_FAVORITE);
            address.setLatitude(-1);
            address.setName(context.getString(R.string.add_favorite));
            addresses.add(address);
        }
        // Order comes from Address's own comparison, so hint rows sit wherever it places them
        // rather than at the end.
        Collections.sort(addresses);
    }

    /**
     * Called with the tapped row's address and position, hint rows included, so a listener also
     * receives taps on placeholders.
     */
    public interface OnAddressClickListener {
        public void onAddressClick(Address address, int position);
    }
}
