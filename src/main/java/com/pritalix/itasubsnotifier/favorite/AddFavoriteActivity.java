package com.pritalix.itasubsnotifier.favorite;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pritalix.itasubsnotifier.ItasubsnotifierApplication;
import com.pritalix.itasubsnotifier.R;
import com.pritalix.itasubsnotifier.SecondaryActivity;
import com.pritalix.itasubsnotifier.release.EmptyRelease;
import com.pritalix.itasubsnotifier.release.Release;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Permette all'utente di aggiungere una serie ai preferiti scegliendola in una lista completa di
 * tutte le serie esistenti per italiansubs.net e quindi anche di recuperare la lista delle serie
 * memorizzate dal database come preferite in quanto potrebbero non comparire anche se aggiunte ai
 * preferiti
 * 
 */
public class AddFavoriteActivity extends SecondaryActivity {

    // Stringa di query da inviare ad Itasa per recuperare la lista delle serie
    private final static String SERIES_LIST_URL = "https://api.italiansubs.net/api/rest/shows?apikey=YOUR_API_KEY";
    // Tag del file XML contenente il nome della serie
    private final static String SERIES_TITLE_ID_TAG = "name";
    private DownloadTitlesTask titlesDownloader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.series_complete);

        // Recupero il fragment che conterrà la lista
        CompleteSeriesTitlesFragment seriesTitleListFragment = 
                (CompleteSeriesTitlesFragment) getSupportFragmentManager().
                    findFragmentById(R.id.complete_title_list_fragment);

        // Creo il task dati che andrà a recuperare la lista dal server e dal database
        this.titlesDownloader = new DownloadTitlesTask(seriesTitleListFragment);

        // Avvio il task che andrà a recuperare la lista delle serie
        this.titlesDownloader.execute(new Void[] {});
    }

    /**
     * cancel(true) interrupts the background thread, and onPostExecute is not called on a
     * cancelled task.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Stoppo il task di recupero della lista delle serie
        this.titlesDownloader.cancel(true);
    }

    /**
     * Merges the titles downloaded from the server with the favorites stored locally. This way a
     * favorite missing from the server list still appears.
     */
    private class DownloadTitlesTask extends AsyncTask<Void, Void, List<String>> {

        /**
         * This initializer runs when the task is constructed in onCreate, on the UI thread,
         * through the enclosing activity.
         */
        private final FavoriteOpenHelper favoriteDB = ((ItasubsnotifierApplication) getApplication())
                .getFavoriteDatabase();

        ListFragment titleListFragment;

        /**
         * @param lst Riferimento al ListFragment da utilizzare
         */
        public DownloadTitlesTask(ListFragment lst) {
            this.titleListFragment = lst;
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            // Effettuo il download della lista di serie preferite
            List<String> favTitleList = this.favoriteDB.getSeriesTitles();

            // Effettuo il download della lista delle serie da Itasa
            List<String> dwlTitleList = new ArrayList<String>();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Disabilito la risoluzione delle entità esterne, dove supportato
            try {
                // If the parser rejects these features, parsing continues with its defaults.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // Funzionalità non supportata dal parser
            }
            DocumentBuilder db;
            try {
                db = dbf.newDocumentBuilder();

                // Utilizzo SeriesHttpClient al posto di HttpClient
                DefaultHttpClient client = new SeriesHttpClient(getApplicationContext());

                HttpGet get = new HttpGet(SERIES_LIST_URL);
                HttpResponse getResponse;
                // The status code is not checked. A body that is not XML ends in a SAXException,
                // which is caught below.
                getResponse = client.execute(get);
                HttpEntity responseEntity = getResponse.getEntity();

                InputStream xmlStream = responseEntity.getContent();

                // Esegue il parsing della risposta in XML
                Document itasaDoc;
                try {
                    itasaDoc = db.parse(xmlStream);
                } finally {
                    xmlStream.close();
                    client.getConnectionManager().shutdown();
                }

                // Ottiene la lista di tutte le serie (ed episodi singoli)
                NodeList itasaSeriesNodeList = itasaDoc.getElementsByTagName(SERIES_TITLE_ID_TAG);

                // Costruisco la lista delle serie Itasa sottoforma di lista, 
                // includo sia quello delle serie con almeno una stagione che
                // quello degli episodi singoli
                for (int i = 0; i < itasaSeriesNodeList.getLength(); i++) {
                    Node titleChildNode = itasaSeriesNodeList.item(i).getFirstChild();
                    // Name elements with no content are skipped. Only the first child node's text
                    // is taken.
                    if (titleChildNode != null) {
                        dwlTitleList.add(titleChildNode.getNodeValue());
                    }
                }
            } catch (ParserConfigurationException e) {
                Log.d(getString(R.string.app_name), e.getMessage());
            } catch (ClientProtocolException e) {
                Log.d(getString(R.string.app_name), e.getMessage());
            } catch (IOException e) {
                Log.d(getString(R.string.app_name), e.getMessage());
            } catch (SAXException e) {
                Log.d(getString(R.string.app_name), e.getMessage());
            }

            // Aggiungo la lista dei preferiti alla lista di quella completa e
            // rimuovo i duplicati. Utilizzo un TreeSet in modo da utilizzare con
            // la giusta comparazione le stringhe sfruttando la comparazione
            // ignorando case aggiungendo al costruttore il comparatore 
            // CASE_INSENSITIVE_ORDER. In seguito costruisco una lista col
            // contenuto del TreeSet in modo da usarlo come approppio nell'adapter.
            Set<String> titlesSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            titlesSet.addAll(dwlTitleList);
            titlesSet.addAll(favTitleList);
            List<String> titleList = new ArrayList<String>(titlesSet);

            // Ordino la lista ignorando il case delle stringhe
            Collections.sort(titleList, new CaseUnsensitiveComparator());
            return titleList;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            // The fragment is found by id in series_complete. If it is not part of the layout,
            // nothing is shown and the filter is never wired.
            if (this.titleListFragment.isInLayout()) {
                // Inserieco la lista all'interno del ListFragment
                final CompleteSeriesTitlesFragment.SeriesTitleAdapter titleAdapter = 
                        ((CompleteSeriesTitlesFragment) this.titleListFragment).new SeriesTitleAdapter(
                        getApplicationContext(), R.layout.series_item, result);
                this.titleListFragment.setListAdapter(titleAdapter);

                // Recupero la EditText di inserimento della serie
                final EditText editSeriesFilter = 
                        (EditText) findViewById(R.id.add_favorite_edit_series);
                // Disabilito il salvataggio dello stato della EditText
                editSeriesFilter.setSaveEnabled(false);
                editSeriesFilter.addTextChangedListener(new TextWatcher() {

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void afterTextChanged(Editable s) {
                        // Every change reapplies the adapter's filter to the typed text.
                        titleAdapter.getFilter().filter(s);
                    }
                });

                // Recupero la View nel caso che la lista fosse vuota
                View noResultView = findViewById(R.id.no_result_filtered_layout);
                // The empty view appears when the filter matches nothing, and it offers to add the
                // typed title by hand.
                this.titleListFragment.getListView().setEmptyView(noResultView);

                // Recupero il bottone per l'aggiunta manuale e vi associo il
                // relativo evento
                Button addEnteredSeries = (Button) noResultView.
                        findViewById(R.id.add_entered_series);
                addEnteredSeries.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        final String enteredSeries = editSeriesFilter.getText().toString();
                        Release blankRelease = new EmptyRelease(enteredSeries);
                        SelectFavoriteFormatDialog selectFavFormat = 
                                new SelectFavoriteFormatDialog(AddFavoriteActivity.this, 
                                DownloadTitlesTask.this.favoriteDB, blankRelease);
                        // Not cancelable, so the dialog closes only through its own buttons, which
                        // report the outcome to onDialogDismissed.
                        selectFavFormat.setCancelable(false);

                        selectFavFormat.setOnDialogDismissed(
                                new SelectFavoriteFormatDialog.DialogResultListener() {

                            public void onDialogDismissed(boolean dismissedWithSelection) {
                                if (dismissedWithSelection) {
                                    /*
                                     * Inserisco la serie nella lista nell'adattatore
                                     * e reimposto il testo dell'EditText in modo che
                                     * il filtro venga riapplicato e compaia il list
                                     * item corrispondente
                                     */
                                    titleAdapter.add(enteredSeries);
                                    titleAdapter.notifyDataSetChanged();
                                    editSeriesFilter.setText(editSeriesFilter.getText().toString());
                                }
                            }
                        });
                        selectFavFormat.show(getSupportFragmentManager(),
                                SelectFavoriteFormatDialog.DIALOG_TAG);
                    }
                });
            }
        }

        /**
         * Comparatore che opera come il compareTo ma ignorando il case delle
         * stringhe da comparare
         */
        class CaseUnsensitiveComparator implements Comparator<String> {

            public int compare(String string1, String string2) {
                return string1.compareToIgnoreCase(string2);
            }
        }
    }
}
