/*
 * Shows recently played tracks in a list and reloads them from the History endpoint each time the
 * fragment resumes. onAttach keeps the host activity, and onCreateView binds the adapter to the
 * songs list. getHistory fetches and parses on a background thread, then hands the new list to the
 * UI thread to replace what the adapter shows.
 */
package com.melnetor.mfd3cdf582;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {

    View rootView;

    SongHistoryListAdapter songHistoryListAdapter;
    /**
     * This list is passed to the adapter, and it is changed only on the UI thread, each time
     * followed by notifyDataSetChanged.
     */
    ArrayList<Song> songs = new ArrayList<>();

    /**
     * Set in onAttach only when the context is an Activity. getHistory needs it to post results to
     * the UI thread.
     */
    Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.activity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.song_history, container, false);
        initListView();
        return rootView;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // Reloading on every resume refreshes the list on return to this screen. The fetch is
        // asynchronous, so the previous list stays visible until it completes.
        getHistory();
        super.onResume();
    }

    private void initListView(){
        songHistoryListAdapter = new SongHistoryListAdapter(rootView.getContext(), songs);
        ListView lvMain = rootView.findViewById(R.id.lvMain);
        lvMain.setAdapter(songHistoryListAdapter);
    }

    private void getHistory(){
        // Network access and parsing run on their own thread so they stay off the main thread.
        Thread thread = new Thread(){
            @Override
            public void run() {

                JSONObject historyObject = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();
                if (historyObject != null) {
                    try {
                        JSONArray tracks = historyObject.getJSONArray("tracks");
                        // Each fetch is read into a new list, which replaces the shown one on the
                        // UI thread. If parsing fails partway, the shown list stays as it was.
                        final ArrayList<Song> fetched = new ArrayList<>();
                        for (int i=0; i< tracks.length(); i++){
                            JSONObject track = tracks.getJSONObject(i);
                            String title;
                            String artist;
                            // Same rule as elsewhere: "A - B" gives artist A and title B, and a
                            // title without " - " keeps the whole string with an empty artist.
                            if (!track.getString("title").contains(" - ")){
                                title = track.getString("title");
                                artist = "";
                            } else{
                                String[] artistAndTitle = track.getString("title").split(" - ", 2);
                                title = artistAndTitle[1];
                                artist = artistAndTitle[0];
                            }
                            // Thumbnail URLs are kept only in live mode; otherwise the image URL
                            // is empty. The large image URL and the time are always empty here.
                            if (config.getLive()){
                                fetched.add(new Song(title, artist, track.getString("artwork_url"), "", ""));
                            }
                            else {
                                fetched.add(new Song(title, artist, "", "", ""));
                            }
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songs.clear();
                                songs.addAll(fetched);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();

    }
}
