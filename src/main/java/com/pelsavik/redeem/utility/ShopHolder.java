/*
 * Shows one shop's name and full address in a list row and wires its operators button to open
 * OperatorsFragment for that shop. The new fragment replaces the main container with slide
 * animations and is added to the back stack. applyShop must run before getShop returns a shop
 * rather than null.
 */
package com.pelsavik.redeem.utility;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavik.redeem.R;
import com.pelsavik.redeem.fragment.OperatorsFragment;
import com.pelsavik.redeem.model.Shop;

public class ShopHolder extends RecyclerView.ViewHolder {

    /**
     * Field initializers run after super(itemView) finishes, so itemView is already set when these
     * lookups execute.
     */
    private TextView name     = itemView.findViewById(R.id.item_shop_name);
    private TextView address  = itemView.findViewById(R.id.item_shop_address);
    private View operatorsButton = itemView.findViewById(R.id.item_shop_operators_button);

    private Shop shop;

    public ShopHolder(View itemView) {
        super(itemView);
    }

    public void applyShop(final Fragment fragment, Shop shop){
        this.shop = shop;

        this.name.setText(this.shop.getName());
        this.address.setText(this.shop.getFullAddress());

        final ShopHolder me = this;

        // Each bind replaces the previous listener, and the listener reads me.shop at tap time, so
        // a reused holder opens the shop it currently shows.
        this.operatorsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperatorsFragment operatorsFragment = new OperatorsFragment();
                operatorsFragment.setParams(me.shop);

                FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();

                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right );
                transaction.replace(R.id.fragment_main_container, operatorsFragment);
                transaction.addToBackStack(null);
                // commitAllowingStateLoss still commits after the activity has saved its state,
                // where commit would throw; the change may then be lost if that saved state is
                // restored.
                transaction.commitAllowingStateLoss();
            }
        });
    }

    public Shop getShop() {
        return this.shop;
    }
}
