package es.alrario.clases.preferences;

import es.alrario.clases.main.ChildActivity;

/**
 * Pantalla de preferencies
 */
public class ChildPrefActivity extends ChildActivity  {
}
