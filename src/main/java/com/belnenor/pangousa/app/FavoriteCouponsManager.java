/*
 * Keeps the favorite coupon codes in a static set shared across the app and notifies registered
 * listeners whenever that set changes. setFavorites merges codes from a JSON array without
 * clearing the existing ones. setFavorite changes a single code and also sends it through
 * PangoServices.updateFavoriteCoupons before notifying.
 */
package com.belnenor.pangousa.app;

import com.belnenor.pangousa.utils.PangoServices;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class FavoriteCouponsManager {
    private static Set<String> favorites = new HashSet<String>();
    private static List<FavoriteListChangeListener> listeners = new ArrayList<FavoriteListChangeListener>();

    public static void setFavorites(JSONArray arr){
        for(int i = 0 ; i < arr.length() ; i++){
            try{
                favorites.add(arr.getString(i));
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        notifyListeners();
    }

    public static void setFavorite(String code, boolean isFavorite){
        if(isFavorite){
            favorites.add(code);
        }else{
            favorites.remove(code);
        }
        PangoServices.updateFavoriteCoupons(code, isFavorite);
        notifyListeners();
    }

    private static synchronized void notifyListeners(){
        FavoriteListChangeListener favoriteListChangeListener;
        // Walks backwards so a listener that throws can be removed at index i without skipping
        // another; every listener receives the shared set itself.
        for(int i = listeners.size() - 1 ; i >= 0 ; i--){
            try{
                favoriteListChangeListener = listeners.get(i);
                favoriteListChangeListener.onFavoriteListChanged(favorites);
            }catch (Exception ex){
                listeners.remove(i);
            }
        }
    }

    public static boolean isFavorite(String code){
        return favorites.contains(code);
    }

    public static synchronized void addFavoriteListChangedListener(FavoriteListChangeListener listener){
        listeners.add(listener);
    }

    public static synchronized void removeFavoriteListChangedListener(FavoriteListChangeListener listener){
        listeners.remove(listener);
    }

    public interface FavoriteListChangeListener{
        void onFavoriteListChanged(Set<String> favoriteList);
    }
}
