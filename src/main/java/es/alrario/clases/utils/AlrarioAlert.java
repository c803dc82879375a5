/*
 * Shows a non-cancelable alert dialog. The setters configure title, message and buttons before the
 * fragment is shown, and onCreateDialog reads them once. Title and message come either from a pair
 * of string resource ids or from two strings. The positive button is always added, the negative
 * one only when a positive resource id was set. The listeners built here re-enable cancelling and
 * cancel the dialog, the ones from setPositiveButton and setNegativeButton after running an
 * optional Callable. The show overloads skip a second show while the dialog is visible and can
 * commit with state loss allowed.
 */
package es.alrario.clases.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import es.alrario.config.AlrarioConfig;

import java.util.concurrent.Callable;

public class AlrarioAlert extends DialogFragment
{
    /**
     * Fallback text, used whenever either resource id is 0. Both start empty, so setting only one
     * resource id shows an empty title and message unless the string setAlert was also called.
     */
    private String title = "", message = "";
    /**
     * A value of 0 means unset. Title and message resources are used only when both are positive.
     * positiveResource 0 selects the done text looked up by name. negativeResource must be
     * positive for a negative button to appear.
     */
    private int titleResource = 0, messageResource = 0, positiveResource = 0, negativeResource = 0;
    //Soporte config para las traducciones
    private AlrarioConfig config = AlrarioConfig.getSharedConfig();

    /**
     * Default positive action with no callback: it re-enables cancelling, which onCreateDialog
     * switched off, and closes the dialog. It is replaced by a setAlert with a listener or by
     * setPositiveButton, whichever runs last.
     */
    private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int id)
        {
            setCancelable(true);
            dialog.cancel();
        }
    };
    /**
     * Stays null until setNegativeButton is called, and is only handed to the builder together
     * with a positive negativeResource.
     */
    private DialogInterface.OnClickListener negativeListener;

    public void setAlert(int title, int message)
    {
        titleResource = title;
        messageResource = message;
    }

    public void setAlert(int title, int message, DialogInterface.OnClickListener positiveListener)
    {
        titleResource = title;
        messageResource = message;
        this.positiveListener = positiveListener;
    }

    /**
     * Passes the current positiveListener back in, so a listener set earlier by setPositiveButton
     * or another setAlert is kept rather than reset to the default.
     */
    public void setAlert(String title, String message)
    {
        setAlert(title, message, positiveListener);
    }

    /**
     * Replaces positiveListener but leaves positiveResource alone, so a label set by an earlier
     * setPositiveButton still applies.
     */
    public void setAlert(String title, String message, DialogInterface.OnClickListener positiveListener)
    {
        this.title = title;
        this.message = message;
        this.positiveListener = positiveListener;
    }

    /**
     * Replaces any earlier positive listener. An exception from the callback is printed and
     * swallowed so the dialog still closes, and the Integer result is ignored.
     */
    public void setPositiveButton(int resource, final Callable<Integer> callBack)
    {
        positiveResource = resource;
        positiveListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                if(callBack != null)
                {
                    try
                    {
                        callBack.call();
                    }
                    catch (Exception e){e.printStackTrace();}
                }
                setCancelable(true);
                dialog.cancel();
            }
        };
    }

    /**
     * Mirrors setPositiveButton; with a resource of 0 or below the listener is stored but the
     * button is not shown.
     */
    public void setNegativeButton(int resource, final Callable<Integer> callBack)
    {
        negativeResource = resource;
        negativeListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                if(callBack != null)
                {
                    try
                    {
                        callBack.call();
                    }
                    catch (Exception e){e.printStackTrace();}
                }
                setCancelable(true);
                dialog.cancel();
            }
        };
    }

    private Boolean mRemoved;
    private int mBackStackId;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Back and outside touches cannot close the dialog until a button listener calls
        // setCancelable(true). Retaining the instance keeps the configured fields across a
        // configuration change, since they are not saved in a Bundle.
        setCancelable(false);
        setRetainInstance(true);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder alrarioBuilder = new AlertDialog.Builder(getActivity());

        // Both ids must be positive; if only one is set, the string pair is shown instead.
        if(titleResource > 0 && messageResource > 0)
            alrarioBuilder.setTitle(titleResource).setMessage(messageResource);
        else
            alrarioBuilder.setTitle(title).setMessage(message);
        if(positiveResource == 0)
        {
            //Usamos un string ya existente (abc_action_mode_done) mediante el StringIdentifier para que el botón salga traducido
            alrarioBuilder.setPositiveButton(config.getStringIdentifier(getActivity(), "abc_action_mode_done"), positiveListener);
        }
        else
        {
            alrarioBuilder.setPositiveButton(positiveResource, positiveListener);
        }
        if (negativeResource > 0)
        {
            alrarioBuilder.setNegativeButton(negativeResource, negativeListener);
        }
        // Create the AlertDialog object and return it
        getChildFragmentManager().executePendingTransactions();
        return alrarioBuilder.create();
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag)
    {
        // A call while the dialog is still on screen does nothing. An IllegalStateException from
        // the superclass is swallowed, leaving the dialog unshown.
        if(getDialog() == null || !getDialog().isShowing())
        {
            try
            {
                super.show(fragmentManager, tag);
            }
            catch (IllegalStateException e)
            {
            }
        }
    }

    @Override
    public int show(FragmentTransaction fragmentTransaction, String tag)
    {
        return show(fragmentTransaction, tag, false);
    }

    /**
     * With saved true the transaction uses commitAllowingStateLoss, which does not throw after the
     * host's state is saved but may be lost on restore. Returns the commit's back stack id.
     */
    public int show(FragmentTransaction fragmentTransaction, String tag, boolean saved)
    {
        fragmentTransaction.add(this, tag);
        mRemoved = false;
        mBackStackId = saved ? fragmentTransaction.commitAllowingStateLoss() : fragmentTransaction.commit();
        return mBackStackId;
    }

    @Override
    public void onDestroyView()
    {
        // A retained instance keeps its dialog past the view, and clearing the dismiss message
        // stops the view teardown from dismissing it.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
