/*
 * Lists a user's subscription purchases in a RecyclerView, each row showing the plan, the amount
 * and the purchase, activation and expiry dates. The reorderMode flag, fixed at construction,
 * picks one of two row layouts. In reorder mode a row shows a buy-again button when the
 * transaction allows reordering, and the button opens the plan's order page in an external viewer.
 * Otherwise the row shows a label saying whether the package is ongoing or upcoming. Row taps are
 * passed on by adapter position through OnTransactionClickListener.
 */
package net.dorrerex.yosar.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.dorrerex.yosar.Common.AppHelper;
import net.dorrerex.yosar.Modules.Transaction;
import net.dorrerex.yosar.R;
import net.dorrerex.yosar.UI.Activities.PaymentHistoryActivity;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {

    private Context context;
    private List<Transaction> transactions;
    private OnTransactionClickListener clickListener;
    /**
     * Set once in the constructor and read on every bind, so switching modes needs a new adapter.
     */
    private boolean reorderMode;
    /**
     * The "userInfo" preferences file, read here only to build the order-details URL.
     */
    private SharedPreferences preferences;

    public TransactionAdapter(Context context, List<Transaction> transactions, boolean reorderMode) {
        this.context = context;
        this.transactions = transactions;
        this.reorderMode = reorderMode;
        this.preferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    /**
     * Raises the static refreshOnResume flag on PaymentHistoryActivity before leaving for the
     * browser. It then opens the URL that AppHelper builds from the stored preferences and the
     * plan id, as an ACTION_VIEW intent.
     */
    private void openPurchaseLink(String planId) {
        PaymentHistoryActivity.refreshOnResume = true;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.buildOrderDetailsUrl(preferences,  planId)));
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    @Override
    public void onBindViewHolder(final TransactionViewHolder holder, int position) {
        final Transaction transaction = transactions.get(position);
        holder.titleView.setText(transaction.getSubscriptionPlan());
        holder.priceView.setText(transaction.getAmount());
        holder.purchasedOnView.setText(transaction.getPurchasedOn());
        holder.activatedOnView.setText(transaction.getActivatedOn());
        holder.expiredOnView.setText(transaction.getExpiredOn());

        // Both branches set the visibility of the buy-again button and the state label, so a
        // recycled row never keeps the other mode's views.
        if (reorderMode){
            holder.stateView.setVisibility(View.GONE);
            if (transaction.isCanReorder()){
                holder.buyAgainButton.setVisibility(View.VISIBLE);

                // The listener is replaced on each bind, so it captures the transaction now shown
                // in this row. A hidden button may keep an older listener, but a GONE view cannot
                // be tapped.
                holder.buyAgainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openPurchaseLink(String.valueOf(transaction.getSubscriptionPlanId()));
                    }
                });

            } else{
                holder.buyAgainButton.setVisibility(View.GONE);
            }
        } else{
            holder.buyAgainButton.setVisibility(View.GONE);
            holder.stateView.setVisibility(View.VISIBLE);

            boolean isOnGoing = transaction.isOnGoing() ;
            // A transaction that is not ongoing is labelled upcoming; there is no third state.
            holder.stateView.setText(isOnGoing ? R.string.ongoingPackage_text: R.string.upcomingPackage_text);
        }
    }

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_item, parent, false);
        // The holder captures clickListener as it is at this moment; a null value makes row taps
        // do nothing.
        return new TransactionViewHolder(itemView, clickListener);
    }

    public class TransactionViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView priceView;
        private TextView purchasedOnView;
        private TextView activatedOnView;
        private TextView expiredOnView;
        private Button buyAgainButton;
        private TextView stateView;

        public TransactionViewHolder(View itemView, final OnTransactionClickListener listener) {
            super(itemView);

            titleView = itemView.findViewById(R.id.transaction_title);
            priceView = itemView.findViewById(R.id.transaction_price);
            purchasedOnView = itemView.findViewById(R.id.transaction_purchasedOnDate);
            activatedOnView = itemView.findViewById(R.id.transaction_activatedOnDate);
            expiredOnView = itemView.findViewById(R.id.transaction_expiredOnDate);
            buyAgainButton = itemView.findViewById(R.id.transaction_buyAgainButton);
            stateView = itemView.findViewById(R.id.transaction_state);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored when there is no listener, and also while the row has no
                    // adapter position, such as during a pending removal.
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(position);
                        }
                    }
                }
            });
        }
    }

    public interface OnTransactionClickListener {
        void onItemClick(int position);
    }
}
