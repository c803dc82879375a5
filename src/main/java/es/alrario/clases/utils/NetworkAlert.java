/*
 * Shows a non-cancelable dialog whose title, message and single button label are looked up by name
 * through the shared config. Pressing the button recreates the hosting activity, then re-enables
 * cancelling and closes the dialog. show skips a second display while the dialog is visible and
 * swallows an IllegalStateException from the superclass. The three-argument show commits with
 * state loss allowed when saved is true. The retained instance clears the dialog's dismiss message
 * when its view is destroyed.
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

public class NetworkAlert extends DialogFragment
{
    private AlrarioConfig config = AlrarioConfig.getSharedConfig();

    private Boolean mRemoved;
    private int mBackStackId;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        setCancelable(false);
        // With cancelling off, back and outside touches do nothing, so the retry button is the
        // only way to close the dialog.
        setRetainInstance(true);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(config.getStringIdentifier(getActivity(), "network_disabled"))
            .setMessage(config.getStringIdentifier(getActivity(), "network_disabled_explain"))
            .setPositiveButton(config.getStringIdentifier(getActivity(), "try_again"), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Rebuilds the activity so its setup runs again, and the dialog is then
                    // cancelled.
                    getActivity().recreate();
                    setCancelable(true);
                    dialog.cancel();
                }
            });
        // Create the AlertDialog object and return it
        getChildFragmentManager().executePendingTransactions();
        return builder.create();
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag)
    {
        if(getDialog() == null || !getDialog().isShowing())
        {
            try
            {
                super.show(fragmentManager, tag);
            }
            catch(IllegalStateException e){}
        }
    }

    @Override
    public int show(FragmentTransaction fragmentTransaction, String tag)
    {
        return show(fragmentTransaction, tag, false);
    }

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
        if(getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
