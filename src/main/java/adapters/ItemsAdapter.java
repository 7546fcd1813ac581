/*
 * Draws the editor's block grid from a sparse map of entries and routes drag-to-swap and
 * tap-to-select into EditorActivity. The grid size comes from itemCount, which callers set, not
 * from the number of entries, so absent keys render as empty placeholder blocks. Binding picks an
 * icon from four sources in a fixed order, then a label. select updates the editor's state and
 * rebinds the old and new cells, so only one cell is highlighted.
 */
package adapters;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Base64;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.midarix.zonelauncher.R;
import com.midarix.zonelauncher.activities.EditorActivity;

import app.launcher.actions.AppEntry;
import app.launcher.actions.ShortcutActions;

/**
 * The zone grid of the editor: one cell per block, items keyed by position (a missing key is an
 * empty block). A tap selects the block and opens the bottom panel; a long press starts a drag,
 * and each move swaps the two blocks through the editor. editor is null in the old FolderEditor,
 * which only shows the grid.
 */
public class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ItemViewHolder> {
    /**
     * When null, selection, highlighting and the drag helper are all off.
     */
    public EditorActivity editor;
    /**
     * Keyed by grid position; only keys below itemCount are ever bound.
     */
    public SparseArray<AppEntry> items;
    /**
     * Set by the caller, not derived from items; a grid of 12 holding 3 entries shows 9 empty
     * blocks.
     */
    public int itemCount;
    /**
     * Kept so it can be detached again; it stays null when there is no editor.
     */
    public ItemTouchHelper touchHelper;

    public ItemsAdapter(EditorActivity editor, SparseArray<AppEntry> items) {
        this.editor = editor;
        this.items = items;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container;
        public ImageView appIcon, actionIcon;
        public TextView appName;

        public ItemViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            appIcon = itemView.findViewById(R.id.appIcon);
            actionIcon = itemView.findViewById(R.id.actionIcon);
            appName = itemView.findViewById(R.id.appName);
        }
    }

    /**
     * Allows dragging in all four directions and no swiping; the swipe flags of 0 mean onSwiped is
     * never reached.
     */
    public ItemTouchHelper.Callback dragCallback = new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT
                    | ItemTouchHelper.RIGHT, 0);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder from,
                              @NonNull RecyclerView.ViewHolder to) {
            // The editor swaps the two positions. Returning true confirms the move, so the helper
            // carries on dragging from the new cell.
            editor.swapItems(from.getAdapterPosition(), to.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // Vibrates once, when a long press turns into a drag, and not when the drag ends.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG)
                editor.vibrate();
        }
    };

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The callback calls editor without a null check, so the helper is attached only when an
        // editor exists; the FolderEditor grid stays static.
        if (editor != null) {
            touchHelper = new ItemTouchHelper(dragCallback);
            touchHelper.attachToRecyclerView(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Detaching stops the helper from handling touches on a recycler this adapter no longer
        // serves.
        if (touchHelper != null)
            touchHelper.attachToRecyclerView(null);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.editor_grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        AppEntry item = items.get(position);
        // Read on every bind, so a theme change shows on the next rebind; matches needs the whole
        // value to be "dark".
        boolean dark = PreferenceManager.getDefaultSharedPreferences(context).getString("theme", "")
                .matches("dark");
        // Holders are recycled, so the badge, tint and label are reset first; otherwise an
        // action's overlay could show on an app or empty block.
        holder.actionIcon.setVisibility(View.GONE);
        holder.appIcon.setColorFilter(null);
        holder.appName.setText("");
        // A key with no entry, or an entry without a name, counts as an empty block.
        if (item == null || item.name == null) {
            holder.appIcon.setImageResource(dark ? R.drawable.empty_dark : R.drawable.empty_light);
        } else if (item.icon != null && !item.icon.matches("")) {
            byte[] decoded = Base64.decode(item.icon, Base64.DEFAULT);
            // decodeByteArray returns null for undecodable data, which leaves the image empty.
            Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
            holder.appIcon.setImageBitmap(bitmap);
        } else if ("action".equals(item.type)) {
            holder.appIcon.setImageResource(R.drawable.circle);
            holder.appIcon.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            holder.actionIcon.setImageResource(ShortcutActions.getActionIcon(item.name));
            holder.actionIcon.setVisibility(View.VISIBLE);
        } else {
            // Otherwise the component's activity icon is used. A missing package, or any runtime
            // failure during the lookup, falls back to the system default app icon.
            try {
                holder.appIcon.setImageDrawable(context.getPackageManager()
                        .getActivityIcon(new ComponentName(item.name, item.activity)));
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
                holder.appIcon.setImageResource(android.R.drawable.sym_def_app_icon);
            }
        }
        // Only filled blocks get a label. An action with no stored label shows its action label,
        // and an app with no label shows nothing.
        if (item != null && item.name != null) {
            if (item.label != null && !item.label.matches(""))
                holder.appName.setText(item.label);
            else if ("action".equals(item.type))
                holder.appName.setText(ShortcutActions.getActionLabel(item.name));
        }
        // Only the editor's selected position is tinted, and the FolderEditor grid never is.
        holder.container.setBackgroundColor(editor != null && position == editor.selectedPosition
                ? Color.parseColor("#551E88E5") : Color.TRANSPARENT);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it is current even after drags have
                // swapped cells.
                if (editor != null)
                    select(holder.getAdapterPosition());
            }
        });
    }

    /**
     * Selects a block: opens the bottom panel if it is closed, shows the edit buttons for a filled
     * block only, and sets the rename button's icon for a folder.
     */
    public void select(int position) {
        // Kept before it is overwritten so that cell's highlight can be cleared below.
        int previous = editor.selectedPosition;
        editor.selectedPosition = position;
        // A visible navBar is taken to mean the panel is closed, so the toggle runs only then;
        // tapping another block while the panel is open does not close it.
        if (editor.navBar.getVisibility() == View.VISIBLE)
            editor.toggleEditBlock();
        AppEntry item = items.get(position);
        boolean filled = item != null && item.name != null;
        editor.editBlock.setVisibility(filled ? View.VISIBLE : View.GONE);
        // A non-null && guard keeps item.name from being read for an empty block.
        editor.updateRenameIcon(filled && item.name.matches("folder"));
        // A negative value means nothing was selected before. Rebinding both cells moves the tint;
        // reselecting the same cell just rebinds it twice.
        if (previous >= 0)
            notifyItemChanged(previous);
        notifyItemChanged(position);
        // Brings the newly selected block into view.
        editor.recyclerView.smoothScrollToPosition(position);
    }

    @Override
    public int getItemCount() {
        // The sparse array holds only the filled keys, so the count comes from itemCount instead
        // of items.size().
        return itemCount;
    }
}
