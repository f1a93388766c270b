/*
 * Declares an activity with no behaviour of its own.
 */
package it.brinotor.digitalSearch;

import android.app.Activity;

public class FavouritesItemsActivity extends Activity{ }
