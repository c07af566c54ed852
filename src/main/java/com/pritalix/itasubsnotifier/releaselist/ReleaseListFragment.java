/*
 * Shows in a list the releases of the subtitle providers given to newInstance, which are stored as
 * an int array of provider ids in the fragment arguments. onCreate turns the ids back into the
 * providers array, which must happen before onActivityCreated calls onReleaseUpdate. That method
 * asks the application for the providers' releases and installs either a ReleaseAdapter or a
 * single disabled message row, saving the row divider in listDivider and putting it back later.
 * Each row has a favorite checkbox and one image per video format; tapping an image opens that
 * format's link through startBrowseLinkIntent, and tapping the row does so only when every format
 * shares one link.
 */
package com.pritalix.itasubsnotifier.releaselist;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pritalix.feedparser.Util;
import com.pritalix.itasubsnotifier.ItasubsnotifierActivity;
import com.pritalix.itasubsnotifier.ItasubsnotifierApplication;
import com.pritalix.itasubsnotifier.R;
import com.pritalix.itasubsnotifier.backup.BackupActivity;
import com.pritalix.itasubsnotifier.favorite.FavoriteOpenHelper;
import com.pritalix.itasubsnotifier.favorite.SelectFavoriteFormatDialog;
import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;
import com.pritalix.itasubsnotifier.release.Release;
import com.pritalix.itasubsnotifier.release.VideoFormat;
import com.pritalix.itasubsnotifier.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment che visualizza la lista di release completa
 *
 */
public class ReleaseListFragment extends ListFragment implements ItasubsnotifierActivity.Updatable {

    /**
     * Le singole view degli elementi della lista
     *
     */
    private static class ViewHolderItem {
        CheckBox isFavCheckBox;
        ImageView providerView;
        LinearLayout resLayout;
        TextView titleView;
    }

    /**
     * Inner, not static, so rows can reach the fragment's providers field, getActivity and
     * startBrowseLinkIntent; a new row comes from the LayoutAdapter superclass's getView and is
     * then filled from the Release at its position.
     */
    class ReleaseAdapter extends LayoutAdapter<Release> {

        /**
         * Larghezza in DP dell'immagine di un formato nella lista
         */
        private static final int FORMAT_PIC_DP_WIDTH = 57;
        /**
         * Altezza in DP dell'immagine di un formato nella lista
         */
        private static final int FORMAT_PIC_DP_HEIGHT = 38;
        /**
         * Margine sinistro in DP dell'immagine di un formato nella lista
         */
        private static final int FORMAT_PIC_DP_MARGIN_LEFT = 7;

        /*
         * (non-Javadoc)
         *
         * @see android.widget.ArrayAdapter#ArrayAdapter(android.content.Context,
         * int, java.util.List)
         */
        public ReleaseAdapter(Context context, int layoutResourceId, List<Release> objects) {
            super(context, layoutResourceId, objects);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.widget.ArrayAdapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderItem viewHolder;
            // Rows are recycled: the four child views are looked up once, when a new row is made,
            // and kept in its tag, and a recycled row takes them back from the tag. A recycled row
            // still shows the previous release, so the title, format images and checkbox with its
            // listener are all set again on each call.
            if (convertView == null) {
                convertView = super.getView(position, convertView, parent);
                viewHolder = new ViewHolderItem();
                viewHolder.isFavCheckBox = (CheckBox) convertView.findViewById(R.id.release_check_favorite);
                viewHolder.providerView = (ImageView) convertView.findViewById(R.id.release_image_provider);
                viewHolder.resLayout = (LinearLayout) convertView.findViewById(R.id.release_resolutions);
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.release_label_title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderItem) convertView.getTag();
            }

            ItasubsnotifierApplication context = (ItasubsnotifierApplication) getActivity().getApplication();
            final FavoriteOpenHelper favoriteDB = context.getFavoriteDatabase();

            final Release selectedRel = getItem(position);

            // Mostra il titolo della serie
            TextView titleView = viewHolder.titleView;
            // With no episode the title is the series name alone; otherwise the episode text
            // follows a dash, with "Stagione " before it for a season release, so series "X",
            // episode "3" and a season release give "X - Stagione 3".
            if (selectedRel.getEpisode().isEmpty())
                titleView.setText(selectedRel.getSeriesTitle());
            else {

                StringBuilder releaseTitle = new StringBuilder(selectedRel.getSeriesTitle() + " - ");

                if (selectedRel.isSeasonRelease())
                    releaseTitle.append("Stagione ");

                releaseTitle.append(selectedRel.getEpisode());
                titleView.setText(releaseTitle.toString());
            }

            // Mostra le bandierine delle risoluzioni e i link ad esse correlati
            LinearLayout resLayout = viewHolder.resLayout;

            // Drops the format images of the release this row showed before; without it a recycled
            // row would keep piling up images.
            resLayout.removeAllViews();

            // Sizes are fixed in dp and turned into pixels for this screen: at a density factor of
            // 1.5, 57 by 38 dp becomes 85 by 57 pixels, since the cast drops the fraction (85.5
            // becomes 85).
            int pixelResPicWidth = convertDpToPixels(FORMAT_PIC_DP_WIDTH);
            int pixelResPicHeight = convertDpToPixels(FORMAT_PIC_DP_HEIGHT);

            for (final VideoFormat format : selectedRel.getResolutions()) {
                ImageView resolutionImg = new ImageView(getContext());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(pixelResPicWidth, pixelResPicHeight);
                layoutParams.setMargins(convertDpToPixels(FORMAT_PIC_DP_MARGIN_LEFT), 0, 0, 0);
                resolutionImg.setLayoutParams(layoutParams);
                // A format gets its favorite picture only if the series is favorite for that very
                // format, so one row can mix both kinds of picture.
                if (favoriteDB.isSeriesFavorite(selectedRel.getSeriesTitle(), format))
                    resolutionImg.setImageResource(format.getFavDrawableId());
                else
                    resolutionImg.setImageResource(format.getDrawableId());

                // Each image opens the link of its own format, even when the formats' links differ
                // and a tap on the row would do nothing.
                resolutionImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startBrowseLinkIntent(selectedRel, format);
                    }
                });
                resLayout.addView(resolutionImg);
            }

            // Mostra il logo del provider perché le source sono più di una
            if (providers.length > 1) {
                ImageView providerView = viewHolder.providerView;
                providerView.setImageResource(selectedRel.getProvider().getLogoDrawable());
            }

            // Gestione del CheckBox Favorite
            final CheckBox favCheck = viewHolder.isFavCheckBox;
            // The state is set with setChecked before the listener is attached, and setChecked
            // does not fire an OnClickListener, so filling a row never adds or removes a favorite.
            favCheck.setChecked(favoriteDB.isSeriesFavorite(selectedRel.getSeriesTitle()));

            favCheck.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // On a click isChecked already holds the new state. A tick opens a dialog that
                    // cannot be cancelled by the back key or an outside touch, which gets the
                    // checkbox and the release to pick the favorite formats. An untick removes the
                    // series from the favorites and refreshes every page so they all show the
                    // change.
                    if (favCheck.isChecked()) {
                        SelectFavoriteFormatDialog selectFavFormatDialog = new SelectFavoriteFormatDialog(getActivity(), favoriteDB, favCheck, selectedRel);
                        selectFavFormatDialog.setCancelable(false);
                        selectFavFormatDialog.show(getFragmentManager(), SelectFavoriteFormatDialog.DIALOG_TAG);
                    } else {
                        favoriteDB.removeSeries(selectedRel.getSeriesTitle());
                        ((ItasubsnotifierActivity) ReleaseListFragment.this.getActivity()).refreshEveryPage();
                    }
                }
            });

            return convertView;
        }

        private int convertDpToPixels(int dp) {
            // applyDimension multiplies the dp value by the display density; the int cast
            // truncates rather than rounds.
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        }
    }

    /**
     * Identificativo del bundle con la lista di provider da recuperare
     */
    private static final String PROVIDERS_ARG = "Providers";

    /**
     * @param relProvider i provider di cui mostrare le release all'interno del fragment
     * @return una release list fragment
     */
    public static ReleaseListFragment newInstance(SubtitlesProvider... relProvider) {
        // Providers travel as ids in the arguments Bundle, which the system keeps when it
        // recreates the fragment; a fragment made with the plain constructor has no arguments for
        // setProviders to read.
        ReleaseListFragment relFrag = new ReleaseListFragment();
        Bundle providers = new Bundle();
        int[] integerProv = new int[relProvider.length];
        for (int i = 0;i < relProvider.length;i++)
            integerProv[i] = relProvider[i].getId();
        providers.putIntArray(PROVIDERS_ARG,integerProv);
        relFrag.setArguments(providers);
        return relFrag;
    }

    /**
     * Le release provider mostrate
     */
    private SubtitlesProvider[] providers;

    /**
     * Il divisore tra le righe, tolto mentre la lista mostra un messaggio
     */
    private Drawable listDivider;

    /**
     * Prende il bundle e ne preleva i providers correlati
     */
    private void setProviders() {
        // Each stored id is used as an index into SubtitlesProvider.values(), so an id must equal
        // the position of its provider in the enum, or it maps to another provider or falls
        // outside the array.
        int[] integerProv = getArguments().getIntArray(PROVIDERS_ARG);
        providers = new SubtitlesProvider[integerProv.length];
        SubtitlesProvider[] completeProv = SubtitlesProvider.values();
        for (int i = 0;i < integerProv.length;i++)
            providers[i] = completeProv[integerProv[i]];
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the framework to call onCreateOptionsMenu and onOptionsItemSelected on this
        // fragment; the providers are rebuilt here so that they exist before onActivityCreated
        // fills the list.
        setHasOptionsMenu(true);
        setProviders();
    }

    /*
    * (non-Javadoc)
    *
    * @see
    * android.support.v4.app.ListFragment#onActivityCreated(android.os.Bundle
    * )
    */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is first filled here, where both the activity and the list view exist.
        onReleaseUpdate();
    }

    /**
     * @return i provider a cui questo fragment delle release è riferito
     */
    public SubtitlesProvider[] getProviders() {
        return providers;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v4.app.ListFragment#onListItemClick(android.widget.ListView
     * , android.view.View, int, long)
     */
    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {
        // A row opens a link only when the choice is clear. One format opens its own link, and
        // several formats open the first one only if all their links are equal: two formats both
        // linking to A open A, while links A and B do nothing and the format images must be used
        // instead. The loop stops at the first link that differs, and relFormats[0] is read in
        // either case, so a release needs at least one format.
        Release releaseSelected = (Release) getListAdapter().getItem(position);
        VideoFormat[] relFormats = releaseSelected.getResolutions();
        if (relFormats.length > 1) {
            String downldLink = releaseSelected.getLinkForFormat(relFormats[0]);
            boolean sameLink = true;
            for (int i = 1;i < relFormats.length && sameLink;i++) {
                String link = releaseSelected.getLinkForFormat(relFormats[i]);
                sameLink = downldLink.equals(link);
            }
            if (sameLink)
                startBrowseLinkIntent(releaseSelected,relFormats[0]);
        }
        else {
            startBrowseLinkIntent(releaseSelected,relFormats[0]);
        }
    }

    /**
     * Lancia l'intent per scaricare il sottotitolo della release nel formato scelto
     * @param release la release di cui scaricare il sottotitolo
     * @param format il formato da scaricare
     */
    private void startBrowseLinkIntent(Release release, VideoFormat format) {

        // resolveActivity checks that some installed app handles ACTION_VIEW for this link, so a
        // link nothing can open shows a toast instead of making startActivity throw
        // ActivityNotFoundException.
        Intent browseIntent = new Intent(Intent.ACTION_VIEW);
        Uri downloadUri = Uri.parse(release.getLinkForFormat(format));

        if (downloadUri != null) {

            browseIntent.setData(downloadUri);

            if (browseIntent.resolveActivity(getActivity().getPackageManager()) != null)
                startActivity(browseIntent);
            else
                Toast.makeText(getActivity(), R.string.toast_unopenable_intent, Toast.LENGTH_LONG).show();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pritalix.itasubsnotifier.ItasubsnotifierActivity.Updatable#onReleaseUpdate()
     */
    @Override
    public void onReleaseUpdate() {
        // The callback can arrive while the fragment has no activity or is detached, when neither
        // the application nor the list view can be reached; the update is then skipped.
        if (getActivity() != null && !isDetached()) {
            ItasubsnotifierApplication context = (ItasubsnotifierApplication) getActivity()
                    .getApplication();

            //Comunica le release al view per la lista
            ArrayList<Release> releases = context.getReleases(providers);

            if (!releases.isEmpty()) {

                // Setting a new adapter sends the list back to the top, so the first visible
                // position and its pixel offset are read first and applied again afterwards: a
                // list showing item 12 with its top 30 pixels above the edge returns to item 12 at
                // offset -30.
                int[] listIndexes = getListViewIndexes();

                ReleaseAdapter relAdapter = new ReleaseAdapter(getActivity(), R.layout.releases_item, releases);
                setListAdapter(relAdapter);

                if (listIndexes != null)
                    getListView().setSelectionFromTop(listIndexes[0], listIndexes[1]);
                // An earlier message removed the divider between the rows
                if (listDivider != null)
                    getListView().setDivider(listDivider);

            } else {

                //Se non c'è nessuna release, mostra un messaggio
                String releaseError;

                // With a network, the message is the error stored for the first provider only,
                // which needs at least one provider; without one, it is the unconnected title. A
                // null error leaves the list as it was.
                if (Util.isOnline(context))
                    //Cerco un possibile errore del primo provider
                    releaseError = context.getReleaseError(providers[0]);
                else
                    //Il dispositivo non ha accesso alla rete
                    releaseError = getString(R.string.dialog_unconnected_title);
                if (releaseError != null) {

                    String[] messageList = {releaseError};

                    //Creazione di un un array adapter "statico", in cui nessun elemento è cliccabile
                    ArrayAdapter<String> simpleAdapter = new ArrayAdapter<String>(getActivity(), R.layout.message_item,
                            messageList) {
                        // Disabling the row keeps it from being clicked, so onListItemClick, which
                        // casts every item to Release, never gets this String.
                        @Override
                        public boolean isEnabled(int position) {
                            return false;
                        }
                    };

                    setListAdapter(simpleAdapter);
                    // The divider is saved only while it is still set, so a second message in a
                    // row, with the divider already null, keeps the saved one for when releases
                    // come back.
                    if (getListView().getDivider() != null)
                        listDivider = getListView().getDivider();
                    getListView().setDivider(null);
                    getListView().setDividerHeight(0);
                }
            }
            // Chiama onCreateOptionsMenu()
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * @return la posizione del primo elemento visibile e il suo offset dall'alto, o null se la lista non ha adapter
     */
    private int[] getListViewIndexes() {
        // Returns null before any adapter is set, so the first fill restores nothing; with no row
        // laid out yet, the offset is 0.
        if(getListAdapter() != null) {
            ListView lv = getListView();
            if(lv != null)
                return new int[]{lv.getFirstVisiblePosition(),lv.getChildAt(0) == null ? 0 : lv.getChildAt(0).getTop()};
        }
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu,
     * android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items added by the activity or other fragments, so only the
        // release menu is shown.
        menu.clear();
        inflater.inflate(R.menu.release_menu, menu);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem
     * )
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_release_refresh:
                // Avvia il recupero delle release
                ((ItasubsnotifierApplication) getActivity().getApplicationContext()).startFetchReleaseService();

                // The list is scrolled to the top right away.
                getListView().setSelectionFromTop(0, 0);
                return true;

            case R.id.menu_release_settings:

                Intent settingIntent = new Intent(getActivity(), SettingsActivity.class);

                getActivity().startActivity(settingIntent);
                // Settings closes this activity, unlike backup, which leaves it in place to return
                // to.
                getActivity().finish();

                return true;

            case R.id.menu_release_backup:

                Intent backupIntent = new Intent(getActivity(), BackupActivity.class);
                getActivity().startActivity(backupIntent);

                return true;

            default:
                // Other items go to the default handling, which returns false for items it does
                // not know.
                return super.onOptionsItemSelected(item);
        }

    }

}
