/*
 * Lets the installer search for venues by text and shows the matches in a list. The typed text is
 * read from the SearchView's inner text box, looked up by its platform id. Pressing the keyboard's
 * search action sends that text with the stored token to the API, and the response either fills a
 * RecyclerView through LocationsAdapter or shows a no-result label. A cover view sits over the
 * idle search field and hides when the text box gains focus. The toolbar menu offers logout, which
 * returns to the login screen on success.
 */
package ralrelia.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.powermat.installerapp.R;

import ralrelia.InstallerAppApplication;
import ralrelia.adapters.LocationsAdapter;
import ralrelia.models.Venues;
import ralrelia.network.ApiErrorHandling;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchLocationActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private LocationsAdapter locationsAdapter;
    private ImageView back_image;
    private EditText search_editText;
    /**
     * searchView and stumb_view are assigned in initSearchView. onCreate calls it first, so every
     * listener and method below can use them.
     */
    SearchView searchView;
    private ProgressBar search_location_view_progressbar;
    private TextView search_location_view_noResultTV;
    /**
     * Shown over the search area while it is idle. Tapping it expands the search view, and it is
     * shown again on close or clear.
     */
    View stumb_view;

    private void initSearchView() {
        searchView = findViewById(R.id.locationSearView);
        stumb_view=findViewById(R.id.stumb_view);
        // Keeps the field shown as an open text box rather than collapsing it to an icon.
        searchView.setIconifiedByDefault(false);
        stumb_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding the field this way lets a tap anywhere on the cover start a search.
                searchView.onActionViewExpanded();
            }
        });
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchView.setQueryHint("Type Store Number/Name");
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false lets SearchView also run its default close behaviour, which
                // clears the text and dismisses the field.
                searchView.setIconified(true);
                stumb_view.setVisibility(View.VISIBLE);
                return false;
            }
        });
        // getIdentifier finds the SearchView's inner text box by its platform resource name, so
        // its focus, editor action and colours can be set directly.
        int searchEditTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        search_editText = searchView.findViewById(searchEditTextId);
        search_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus){

                    // Hiding the cover while typing keeps it from covering the text box. Close and
                    // clear show it again.
                    stumb_view.setVisibility(View.GONE);

                }

            }
        });
        search_editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action starts a request. Returning false lets the default
                // handling of the action continue.
                if (actionId ==EditorInfo.IME_ACTION_SEARCH)
                {
                    searchForVenues();
                    searchView.clearFocus();
                }
                return false;
            }
        });
        search_editText.setTextColor(getResources().getColor(R.color.white));
        search_editText.setHintTextColor(getResources().getColor(R.color.white));
        search_editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // Expanded at creation so the field is ready for typing as soon as the screen opens.
        searchView.onActionViewExpanded();
    }

    /**
     * Collapses the field, restores the cover, empties the text and drops focus. onBackPressed
     * uses this, so the first Back while typing clears the search and a second Back leaves the
     * screen.
     */
    public void clearSearchView()
    {
        searchView.onActionViewCollapsed();
        stumb_view.setVisibility(View.VISIBLE);
        search_editText.setText("");
        searchView.clearFocus();

    }

    @Override
    public void onBackPressed() {
        if(searchView.hasFocus()) {
            clearSearchView();

        }
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_location);
        initSearchView();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // prevent user from locking screen.

        recyclerView = findViewById(R.id.activity_search_location_RV);

        Toolbar search_location_toolbar=findViewById(R.id.search_location_toolbar);
        search_location_toolbar.inflateMenu(R.menu.menu_search_location);

        search_location_toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.menu_item_LogOut:
                        LogOutFromApp();
                        break;
                }
                return false;
            }

        });

        back_image=findViewById(R.id.back_image);
        back_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        search_location_view_progressbar = findViewById(R.id.search_location_view_progressbar);
        search_location_view_noResultTV = findViewById(R.id.search_location_view_noResultTV);

        // use a linear layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Fixed size tells RecyclerView that content changes don't resize it. The cache keeps up
        // to 15 offscreen item views before recycling them.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(15);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // hideKeyBoard checks searchView for null and catches exceptions, so calling it during
        // teardown does not crash.
        hideKeyBoard();
    }

    private void searchForVenues() {
        // The keyboard is hidden before any check, so it closes even when a check below stops the
        // request.
        hideKeyBoard();

        if (!((InstallerAppApplication)getApplication()).isNetworkAvailable()) {
            Toast.makeText(this, "Please check your internet connection, and try again", Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        String token = preferences.getString("token", "");
        if (token.equals("")) {
            Toast.makeText(this, "token not valid", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only an empty string is rejected. Text made only of spaces passes this check and is
        // sent.
        if (TextUtils.isEmpty(search_editText.getText().toString())) {
            Toast.makeText(this, "search_editText not valid", Toast.LENGTH_SHORT).show();
            return;
        }

        search_location_view_progressbar.setVisibility(View.VISIBLE);
        // The request body is a single-entry map with key SEARCH_TEXT holding the raw typed text.
        // It is passed to searchVenues together with the token.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("SEARCH_TEXT", search_editText.getText().toString());

        Call<Venues> call = ((InstallerAppApplication)getApplication()).getApiInterface().searchVenues(token, hashMap);
        call.enqueue(new Callback<Venues>() {
            @Override
            public void onResponse(final Call<Venues> call, final Response<Venues> response) {
                // The progress bar is hidden before branching, and also in onFailure, so it stops
                // once any outcome arrives.
                search_location_view_progressbar.setVisibility(View.INVISIBLE);
                if (response.isSuccessful()) {

                    Venues venues = response.body();

                    // When the search matches nothing, the list is hidden and the no-result label
                    // is shown. Any previous adapter stays attached but hidden.
                    if (venues.getVenueList().isEmpty()) {
                        recyclerView.setVisibility(View.GONE);
                        search_location_view_noResultTV.setVisibility(View.VISIBLE);
                    } else {
                        search_location_view_noResultTV.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        // specify an adapter
                        locationsAdapter = new LocationsAdapter(venues.getVenueList(), SearchLocationActivity.this);
                        recyclerView.setAdapter(locationsAdapter);
                        locationsAdapter.notifyDataSetChanged();
                    }

                } else {
                    // For a non-2xx status, the code is turned into a toast. The list and label
                    // keep their previous state.
                    String error = ApiErrorHandling.formatErrorToText(response.code());
                    Toast.makeText(SearchLocationActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<Venues> call, Throwable t) {
                // On a network failure no message is shown, and the previous results or label stay
                // as they were.
                search_location_view_progressbar.setVisibility(View.INVISIBLE);
                call.cancel();
            }
        });
    }
    private void hideKeyBoard()
    {
        try {
            if (searchView!=null) {
                 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Same flow as the menu screen's logout: it checks the network and a non-empty token, then
     * makes an asynchronous logout call. Each early exit shows only a toast.
     */
    private void LogOutFromApp() {
        if (!((InstallerAppApplication)getApplication()).isNetworkAvailable()) {
            Toast.makeText(this, "Please check your internet connection, and try again", Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        String token = preferences.getString("token", "");
        if (token.equals("")) {
            Toast.makeText(this, "token not valid", Toast.LENGTH_SHORT).show();
            return;
        }

        Call<ResponseBody> call = ((InstallerAppApplication)getApplication()).getApiInterface().LogOut(token);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                if (response.isSuccessful()) {

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SearchLocationActivity.this);
                    // On success, these three role flags are reset to false and
                    // showInstructionsAgain is set to true, then the login screen opens.
                    preferences.edit().putBoolean("showCSmanagement", false).apply();
                    preferences.edit().putBoolean("showInstructionsAgain", true).apply();
                    preferences.edit().putBoolean("DIYUpgrade", false).apply();
                    preferences.edit().putBoolean("doItYourself", false).apply();

                    Toast.makeText(SearchLocationActivity.this, "Log out success", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(SearchLocationActivity.this, LogInActivity.class));
                    // finish removes the search screen, so pressing Back on the login screen does
                    // not return to it.
                    finish();
                } else {
                    String error = ApiErrorHandling.formatErrorToText(response.code());
                    Toast.makeText(SearchLocationActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // On a network failure no message is shown and the user stays on this screen,
                // still logged in.
                call.cancel();
            }
        });
    }
}
