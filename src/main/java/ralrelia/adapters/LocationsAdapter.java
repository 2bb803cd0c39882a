/*
 * Shows each Venue in the given list as a row with its customer name, venue name, venue number and
 * address, with each row's text refilled in onBindViewHolder as it comes into view. Tapping a row
 * saves that venue's location id under "locationId" in the app's default shared preferences, then
 * opens VenueActivity with the whole Venue passed as the "venue" extra.
 */
package ralrelia.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.powermat.installerapp.R;

import ralrelia.Activities.VenueActivity;
import ralrelia.models.Venue;

import java.util.List;

// Adapter that gets a list of locations and draws them as items.
public class LocationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept by reference, not copied, so getItemCount and onBindViewHolder read whatever the
     * caller's list holds at that moment.
     */
    private List<Venue> venueItems;
    /**
     * Used both to read shared preferences and to start VenueActivity when a row is tapped.
     */
    private Context context;

    public LocationsAdapter(List<Venue> venueItems, Context context) {
        this.venueItems = venueItems;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return venueItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.location_item, null);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Set all data types to all required TextViews
        final Venue venueItem = venueItems.get(position);
        // The cast holds because onCreateViewHolder returns this adapter's ViewHolder for every
        // view type.
        ViewHolder viewHolder = (ViewHolder) holder;

        viewHolder.location_item_customer_TV.setText("Customer: " + venueItem.getVenueCustomerName());
        viewHolder.location_item_venue_TV.setText("Venue: " + venueItem.getVenueName());
        viewHolder.location_item_number_TV.setText("Venue number: " + venueItem.getVenueID());
        viewHolder.location_item_address_TV.setText(venueItem.getVenueAdress());

        // The listener captures venueItem from this bind, so a recycled row gets a new listener
        // each time and opens the venue it currently shows.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Put the selected location in sharedPreferences
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so any reader after this line already sees the new id.
                pref.edit().putString("locationId", venueItem.getVenueLocationID()).apply();
                // Start the VenueActivity according to the selected location
                Intent intent = new Intent(context, VenueActivity.class);
                intent.putExtra("venue", venueItem);
                context.startActivity(intent);
            }
        });

    }

    /**
     * Looks up the four TextViews once, when the row view is created, so each bind only sets text.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        protected TextView location_item_customer_TV;
        protected TextView location_item_venue_TV;
        protected TextView location_item_number_TV;
        protected TextView location_item_address_TV;


        public ViewHolder(final View v) {
            super(v);

            location_item_customer_TV = v.findViewById(R.id.location_item_customer_TV);
            location_item_venue_TV = v.findViewById(R.id.location_item_venue_TV);
            location_item_number_TV = v.findViewById(R.id.location_item_number_TV);
            location_item_address_TV = v.findViewById(R.id.location_item_address_TV);

        }
    }
}
