/*
 * Shows series titles in a list whose adapter gives each row a checkbox that mirrors whether the
 * favorites database holds that series. Ticking the box opens a format-selection dialog for a
 * blank release with that title, while unticking removes the series from the database at once. The
 * adapter reads the activity field set in onCreate, so rows can only be built after the fragment
 * has been created.
 */
package com.pritalix.itasubsnotifier.favorite;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pritalix.itasubsnotifier.ItasubsnotifierApplication;
import com.pritalix.itasubsnotifier.R;
import com.pritalix.itasubsnotifier.release.EmptyRelease;
import com.pritalix.itasubsnotifier.release.Release;
import com.pritalix.itasubsnotifier.releaselist.LayoutAdapter;

import java.util.List;

public class CompleteSeriesTitlesFragment extends ListFragment {

    private FragmentActivity activity;

    /**
     * Adattatore per la lista di titoli di serie
     */
    class SeriesTitleAdapter extends LayoutAdapter<String> {

        public SeriesTitleAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = super.getView(position, convertView, parent);

            // Recupero il titolo della serie alla posizione convocata
            final String seriesTitle = this.getItem(position);

            // Compilo il titolo della riga
            TextView textTitle = (TextView) rowView.findViewById(R.id.series_item_title);
            textTitle.setText(seriesTitle);

            // Recupero il valore relativo alla serie TV conferendo se è
            // preferita o no all'interno del database
            ItasubsnotifierApplication context = ((ItasubsnotifierApplication) activity
                    .getApplicationContext());
            final FavoriteOpenHelper favoriteDB = context.getFavoriteDatabase();

            final CheckBox favoriteCheck = (CheckBox) rowView
                    .findViewById(R.id.series_item_favorite);
            // The state is read from the database on every getView call, so a recycled row shows
            // the current favorite status of its new title rather than the previous one.
            favoriteCheck.setChecked(favoriteDB.isSeriesFavorite(seriesTitle));

            // Aggiungo l'evento per l'aggiunta ai preferiti dell'elemento
            favoriteCheck.setOnClickListener(new View.OnClickListener() {

                // By the time the listener runs the checkbox has already toggled, so isChecked
                // true means the user has just asked to add the series.
                public void onClick(View v) {
                    // Controllo se devo aggiungere o rimuovere il
                    // preferito
                    if (favoriteCheck.isChecked()) {

                        Release blankRelease = new EmptyRelease(seriesTitle);
                        SelectFavoriteFormatDialog selectFavFormat = 
                                new SelectFavoriteFormatDialog(activity, favoriteDB, 
                                favoriteCheck, blankRelease);
                        // With cancel disabled, the back key and touches outside the dialog cannot
                        // close it; the user must leave through the dialog's own controls.
                        selectFavFormat.setCancelable(false);
                        selectFavFormat.show(activity.getSupportFragmentManager(), 
                                SelectFavoriteFormatDialog.DIALOG_TAG);
                    } else {
                        // Removal needs no confirmation and uses only the title, so every stored
                        // format of that series goes through this one call.
                        favoriteDB.removeSeries(seriesTitle);
                    }
                }
            });

            return rowView;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The stored activity supplies the application context and fragment manager for getView
        // and the dialog.
        super.onCreate(savedInstanceState);

        // Recupero una referenza all'activity
        this.activity = getActivity();
    }
}
