/*
 * Hosts two child fragments inside fragment_wallet: WalletMultichainFragment in wallet_container
 * and TransactionsMultichainFragment in transactions_container. Both are added in one transaction
 * from onViewCreated, once the layout holding both containers exists.
 */
package ec.unomas.trainer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ec.unomas.trainer.R;
import ec.unomas.trainer.wallets.TransactionsMultichainFragment;
import ec.unomas.trainer.wallets.WalletMultichainFragment;

/**
 * The drawer's Wallet section: the balance and sends above the list of transactions.
 */
public class WalletFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wallet, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On recreation the child FragmentManager restores both fragments itself.
        if (savedInstanceState == null) {
            // The child manager ties their lifecycle to this fragment and commits the two
            // together.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.wallet_container, new WalletMultichainFragment())
                    .add(R.id.transactions_container, TransactionsMultichainFragment.newInstance())
                    .commit();
        }
    }
}
