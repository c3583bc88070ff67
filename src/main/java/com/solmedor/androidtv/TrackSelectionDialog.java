/*
 * Shows one TrackSelectionView for each track type in TIPOS that the player's current tracks
 * contain, with a row of focusable text tabs that each show their own view and hide the rest.
 * createForPlayer stores the player and a dismiss listener. onCreateView reads the tracks and
 * selection parameters and fills the parallel lists tipos and vistas. OK runs aplicar, which
 * writes each view's disabled state and overrides back into the player's parameters, then
 * dismisses. Cancel only dismisses, and onDismiss passes the event on to the stored listener.
 */
package com.solmedor.androidtv;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.TrackSelectionView;

import java.util.ArrayList;
import java.util.List;

/** Dialogo de calidad, audio y subtitulos sobre las pistas actuales del reproductor. */
public final class TrackSelectionDialog extends DialogFragment {

    /**
     * Sets the order of the tabs and pages. willHaveContent and onCreateView both walk this array,
     * so a type missing here never gets a tab.
     */
    private static final int[] TIPOS = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};

    private Player player;
    private DialogInterface.OnDismissListener onDismissListener;
    /**
     * tipos and vistas are parallel lists: onCreateView appends to both in the same step, so index
     * i in one matches index i in the other, and aplicar relies on that pairing.
     */
    private final List<Integer> tipos = new ArrayList<>();
    private final List<TrackSelectionView> vistas = new ArrayList<>();

    /** Hay contenido cuando las pistas actuales traen algun grupo de video, audio o texto. */
    public static boolean willHaveContent(Player player) {
        if (player == null) return false;
        for (int tipo : TIPOS) {
            if (!gruposDeTipo(player, tipo).isEmpty()) return true;
        }
        return false;
    }

    /**
     * The fields are set directly and are not saved as arguments. onCreateView dereferences
     * player, so it needs an instance built here with a non-null player.
     */
    public static TrackSelectionDialog createForPlayer(Player player, DialogInterface.OnDismissListener onDismissListener) {
        TrackSelectionDialog dialog = new TrackSelectionDialog();
        dialog.player = player;
        dialog.onDismissListener = onDismissListener;
        return dialog;
    }

    private static List<Tracks.Group> gruposDeTipo(Player player, int tipo) {
        List<Tracks.Group> grupos = new ArrayList<>();
        for (Tracks.Group grupo : player.getCurrentTracks().getGroups()) {
            if (grupo.getType() == tipo) grupos.add(grupo);
        }
        return grupos;
    }

    private static int titulo(int tipo) {
        if (tipo == C.TRACK_TYPE_VIDEO) return R.string.exo_track_selection_title_video;
        if (tipo == C.TRACK_TYPE_AUDIO) return R.string.exo_track_selection_title_audio;
        return R.string.exo_track_selection_title_text;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.track_selection_dialog, container, false);
        LinearLayout pestanas = root.findViewById(R.id.track_selection_dialog_tab_layout);
        ViewGroup paginas = root.findViewById(R.id.track_selection_dialog_view_pager);
        TrackSelectionParameters parametros = player.getTrackSelectionParameters();
        for (int tipo : TIPOS) {
            List<Tracks.Group> grupos = gruposDeTipo(player, tipo);
            if (grupos.isEmpty()) continue;
            TrackSelectionView vista = new TrackSelectionView(requireContext());
            // Only the subtitles page offers the option to turn the whole type off.
            vista.setShowDisableOption(tipo == C.TRACK_TYPE_TEXT);
            // Seeds the view from the current parameters: whether this type is disabled, and the
            // overrides filtered down to this type's groups.
            vista.init(grupos, parametros.disabledTrackTypes.contains(tipo),
                    TrackSelectionView.filterOverrides(parametros.overrides, grupos, false), null, null);
            // tipos is still empty only for the first type that has groups, so that page starts
            // visible and later ones start hidden. For example, with no video groups, the audio
            // page shows first.
            vista.setVisibility(tipos.isEmpty() ? View.VISIBLE : View.GONE);
            paginas.addView(vista);
            tipos.add(tipo);
            vistas.add(vista);

            TextView pestana = new TextView(requireContext());
            pestana.setText(titulo(tipo));
            pestana.setPadding(24, 16, 24, 16);
            pestana.setFocusable(true);
            pestana.setOnClickListener(v -> {
                for (TrackSelectionView otra : vistas) otra.setVisibility(otra == vista ? View.VISIBLE : View.GONE);
            });
            pestanas.addView(pestana);
        }
        root.findViewById(R.id.track_selection_dialog_ok_button).setOnClickListener(v -> {
            aplicar();
            dismiss();
        });
        root.findViewById(R.id.track_selection_dialog_cancel_button).setOnClickListener(v -> dismiss());
        return root;
    }

    private void aplicar() {
        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
        for (int i = 0; i < tipos.size(); i++) {
            TrackSelectionView vista = vistas.get(i);
            // For each type that has a tab, the old overrides of that type are cleared before the
            // view's overrides are added back, so a track deselected in the dialog loses its
            // override. Types with no tab keep their parameters as they were.
            builder.clearOverridesOfType(tipos.get(i)).setTrackTypeDisabled(tipos.get(i), vista.getIsDisabled());
            for (TrackSelectionOverride override : vista.getOverrides().values()) {
                builder.addOverride(override);
            }
        }
        player.setTrackSelectionParameters(builder.build());
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) onDismissListener.onDismiss(dialog);
    }
}
