package es.alrario.clases.utils;

import es.alrario.clases.dataBase.Establiment;

import java.util.ArrayList;

/**
 * Callbacks that receive updated establishment lists, one for activities and one for places.
 */
public interface AlrarioListeners
{
    /** Interface to manage getting the activities **/
    void onActivitiesUpdate(ArrayList<Establiment> establiments);

    /** Interface to manage getting the places **/
    void onEstablimentUpdate(ArrayList<Establiment> establiments);
}
