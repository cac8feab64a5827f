/*
 * Lists routes stored in the local Parse datastore under the "SavedRoute" pin and gives each row
 * actions to open, delete or share it. loadRoutes queries the pin synchronously and rebuilds the
 * routes list. It runs from the constructor and again from the overridden notifyDataSetChanged, so
 * every notify call, including the one after a delete, re-reads storage before the view refreshes.
 * getView wires the row click to the optional OnRouteClickListener. It wires the options and share
 * buttons to dialogs that delete the route or pass its waypoints to ShareHelper as a CoDrive route
 * or a GPX file.
 */
package com.beldarel.andreuccicodrive.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.BottomSheetDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.beldarel.andreuccicodrive.R;
import com.beldarel.andreuccicodrive.SavedRoute;
import com.beldarel.andreuccicodrive.util.ShareHelper;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class SavedRouteAdapter extends BaseAdapter{

    /**
     * Rebuilt wholesale by loadRoutes and never null after construction. Rows index into it by
     * position.
     */
    protected List<SavedRoute> routes;
    
    protected Context context;
    /**
     * Optional: row clicks are ignored while it is null.
     */
    protected OnRouteClickListener listener;

    /**
     * Loads the routes immediately, so constructing the adapter runs a blocking datastore query on
     * the calling thread.
     */
    public SavedRouteAdapter(Context context) {
        this.context = context;
        loadRoutes();
    }

    public void setListener(OnRouteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return routes.size();
    }

    @Override
    public Object getItem(int position) {
        return getRoute(position);
    }

    @Override
    public long getItemId(int position) {
        // Position is the id, so the id of a route shifts whenever a reload changes the list.
        return position;
    }

    public SavedRoute getRoute(int position) {
        return routes.get(position);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup group) {

        View view = convertView;

        // Inflates only without a recycled view. The name, listeners and hidden menu are reset on
        // every bind.
        if (view == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.savedroute_item_view, group, false);
        }

        // set on every bind so a recycled view reports its current position
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getRoute is resolved at click time, so after a reload the click reports whatever
                // route now sits at this position.
                if (listener != null) {
                    listener.onRouteClick(getRoute(position), position);
                }
            }
        });

        // Captured once at bind time. The delete and share actions below act on this object even
        // if the list is reloaded before they run.
        final SavedRoute route = getRoute(position);

        TextView titleText = (TextView) view.findViewById(R.id.textRouteName);
        titleText.setText(getRoute(position).getName());

        final ImageButton more = (ImageButton) view.findViewById(R.id.optionsButton);
        // The inline options menu stays hidden, and the options button opens the bottom sheet
        // instead.
        view.findViewById(R.id.menuOptions).setVisibility(View.GONE);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built from the parent's context, and shown before its entries are configured.
                // The listeners still apply because they are set on the same inflated view.
                final BottomSheetDialog dialog = new BottomSheetDialog(group.getContext());
                LayoutInflater inflater = (LayoutInflater)
                        group.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View sheetView = inflater.inflate(R.layout.dialog_bottom_share_delete, null);
                dialog.setContentView(sheetView);
                dialog.show();

                // The shared bottom-sheet layout also carries favorite, home and work entries.
                // Saved routes only expose remove and share.
                sheetView.findViewById(R.id.fragment_dialog_setfavorite).setVisibility(View.GONE);
                sheetView.findViewById(R.id.fragment_dialog_sethome).setVisibility(View.GONE);
                sheetView.findViewById(R.id.fragment_dialog_setwork).setVisibility(View.GONE);

                sheetView.findViewById(R.id.fragment_dialog_remove).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The sheet is dismissed first, so only the confirmation dialog remains on
                        // screen.
                        dialog.dismiss();

                        final Dialog confirmationDialog = new Dialog(group.getContext());
                        confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        // No title and a transparent window background leave the whole look to the
                        // inflated layout.
                        confirmationDialog.getWindow().setBackgroundDrawableResource(
                                android.R.color.transparent);
                        confirmationDialog.setContentView(R.layout.dialog_confirmation_remove);

                        confirmationDialog.findViewById(R.id.btnNo).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        confirmationDialog.dismiss();
                                    }
                                });

                        confirmationDialog.findViewById(R.id.btnYes).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Calls delete() on the captured route, then
                                        // notifyDataSetChanged, which reloads from the pin. The
                                        // row therefore disappears only if the deletion shows up
                                        // in the pinned data.
                                        route.delete();
                                        notifyDataSetChanged();
                                        confirmationDialog.dismiss();
                                    }
                                });

                        confirmationDialog.show();
                    }
                });

                sheetView.findViewById(R.id.fragment_dialog_share).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        final Dialog confirmationDialog = new Dialog(group.getContext());
                        confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        confirmationDialog.getWindow().setBackgroundDrawableResource(
                                android.R.color.transparent);
                        confirmationDialog.setContentView(R.layout.dialog_share_format);

                        confirmationDialog.findViewById(R.id.btnGPX).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String name;
                                        // The current Parse username, or "anonymous" when no one
                                        // is logged in, becomes the last argument of
                                        // shareGpxRoute.
                                        ParseUser currentUser = ParseUser.getCurrentUser();
                                        if (currentUser != null) {
                                            name = currentUser.getUsername();
                                        } else {
                                            name = "anonymous";
                                        }
                                        new ShareHelper(context).shareGpxRoute(
                                                route.getWaypoints(), route.getName(), name);
                                        confirmationDialog.dismiss();
                                    }
                                });

                        confirmationDialog.findViewById(R.id.btnCoDrive).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The CoDrive format gets the waypoints and the stored
                                        // route name.
                                        new ShareHelper(context).shareRoute(route.getWaypoints(),
                                                route.getName());
                                        confirmationDialog.dismiss();
                                    }
                                });

                        confirmationDialog.show();
                    }
                });

            }
        });

        // A second share path. It first asks for a name, and the typed text, possibly empty, is
        // passed instead of the stored route name.
        View share = view.findViewById(R.id.shareItemButton);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getResources().getString(R.string.route_name));

                final EditText text = new EditText(context);
                text.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(text);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String s = text.getText().toString();
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getResources().getString(R.string.codrive_gpx));
                        // A second dialog picks the format: the positive button shares as CoDrive
                        // and the negative one as GPX. Both use the typed name.
                        builder.setPositiveButton("CoDrive", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new ShareHelper(context).shareRoute(route.getWaypoints(), s);
                            }
                        });

                        builder.setNegativeButton("GPX", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same user-name rule as the GPX button in the options sheet.
                                String name;
                                ParseUser currentUser = ParseUser.getCurrentUser();
                                if (currentUser != null) {
                                    name = currentUser.getUsername();
                                } else {
                                    name = "anonymous";
                                }
                                new ShareHelper(context).shareGpxRoute(route.getWaypoints(), s, name);
                            }
                        });

                        builder.show();

                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the name prompt without sharing anything.
                        dialog.cancel();
                    }
                });

                builder.show();

            }
        });

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        loadRoutes();
        super.notifyDataSetChanged();
    }

    private void loadRoutes() {
        // A new list is assigned before querying, so a failure leaves it empty, or partly filled
        // if a SavedRoute constructor throws mid-loop, never null.
        routes = new ArrayList<>();

        ParseQuery query = new ParseQuery("SavedRoute");
        // fromPin limits the query to objects pinned locally under this name. find() blocks until
        // the datastore answers.
        query.fromPin("SavedRoute");

        try {
            List<ParseObject> list = query.find();
            for(ParseObject po : list) {
                SavedRoute savedRoute = new SavedRoute(po);
                routes.add(savedRoute);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the tapped route together with its row position at click time.
     */
    public interface OnRouteClickListener {
        void onRouteClick(SavedRoute route, int position);
    }
}
