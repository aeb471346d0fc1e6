/*
 * Settings screen where each control reads its starting value from Store in onViewCreated and
 * writes back to Store as soon as it changes. Sources are handled per type, chosen with a radio
 * group. Adding by URL or by picked file appends a Source with a random UUID to that type's stored
 * list, and showSources rebuilds the row views from Store after each change. The PIN, user agent,
 * insecure flag, buffer choice and auto PiP flag each go through their own Store setter.
 */
package com.obrenex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.UUID;

/** Ayarlar: kaynaklar (bağlantı veya dosya), ebeveyn PIN'i, user agent, HTTPS, tampon, PiP. */
public class SettingsFragment extends Fragment {
    /**
     * Radio IDs indexed by the stored buffer value, so position 0, 1 or 2 is exactly what
     * setBuffer receives.
     */
    private static final int[] BUFFERS = {R.id.buf0, R.id.buf1, R.id.buf2};

    private Store store;
    private String type = Types.LIVE;
    private LinearLayout srcList;
    private EditText srcName, srcUrl;
    private TextView pinState;

    // Dosya seçici: seçilen content: adresi kalıcı okuma izniyle kaynak olarak saklanır.
    private final ActivityResultLauncher<String[]> pick =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
                // The URI is null when the picker is cancelled.
                if (uri == null) return;
                try {
                    // A persisted read permission lets Repo open the URI later. A
                    // SecurityException is ignored, so the source is still added.
                    requireContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException ignore) {}
                String name = srcName.getText().toString().trim();
                // With no typed name, the URI's last path segment becomes the name.
                addSource(name.isEmpty() ? uri.getLastPathSegment() : name, uri.toString());
            });

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        store = Store.get(requireContext());
        srcList = view.findViewById(R.id.srcList);
        srcName = view.findViewById(R.id.srcName);
        srcUrl = view.findViewById(R.id.srcUrl);
        pinState = view.findViewById(R.id.pinState);

        // ---- Kaynaklar ----
        ((RadioGroup) view.findViewById(R.id.srcType)).setOnCheckedChangeListener((g, id) -> {
            // Any id other than the movie and series buttons maps to LIVE, including -1 when the
            // group is cleared.
            type = id == R.id.typeMovie ? Types.MOVIE : id == R.id.typeSeries ? Types.SERIES : Types.LIVE;
            showSources();
        });
        view.findViewById(R.id.btnAdd).setOnClickListener(v -> {
            String url = srcUrl.getText().toString().trim();
            if (url.isEmpty()) { Ui.toast(requireContext(), "Bağlantı boş olamaz"); return; }
            String name = srcName.getText().toString().trim();
            // An empty name falls back to the URL itself.
            addSource(name.isEmpty() ? url : name, url);
        });
        view.findViewById(R.id.btnFile).setOnClickListener(v -> pick.launch(new String[]{"*/*"}));
        showSources();

        // ---- Ebeveyn kilidi ----
        EditText pin = view.findViewById(R.id.pin);
        view.findViewById(R.id.btnPin).setOnClickListener(v -> {
            String p = pin.getText().toString().trim();
            if (p.isEmpty()) { Ui.toast(requireContext(), "PIN boş olamaz"); return; }
            store.setPin(p);
            pin.setText("");
            showPin();
        });
        // Passing null clears the PIN, and showPin then reports the lock as off.
        view.findViewById(R.id.btnPinClear).setOnClickListener(v -> { store.setPin(null); showPin(); });
        showPin();

        // ---- Oynatma ----
        EditText ua = view.findViewById(R.id.ua);
        ua.setText(store.userAgent());
        view.findViewById(R.id.btnUa).setOnClickListener(v -> {
            store.setUserAgent(ua.getText().toString().trim());
            Ui.toast(requireContext(), "Kaydedildi");
        });
        CheckBox insecure = view.findViewById(R.id.insecure);
        insecure.setChecked(store.insecure());
        insecure.setOnCheckedChangeListener((b, on) -> store.setInsecure(on));
        RadioGroup buffer = view.findViewById(R.id.buffer);
        // The stored value is clamped to 0..2 so a valid button is always checked. For example, 5
        // becomes index 2 and -1 becomes index 0.
        buffer.check(BUFFERS[Math.max(0, Math.min(2, store.buffer()))]);
        buffer.setOnCheckedChangeListener((g, id) -> {
            // Maps the checked id back to its index. An id not found in BUFFERS saves nothing.
            for (int i = 0; i < BUFFERS.length; i++) if (BUFFERS[i] == id) store.setBuffer(i);
        });
        CheckBox autoPip = view.findViewById(R.id.autoPip);
        autoPip.setChecked(store.autoPip());
        autoPip.setOnCheckedChangeListener((b, on) -> store.setAutoPip(on));
    }

    /**
     * Loads the current list for the selected type, appends the new source, saves the whole list
     * back, clears both inputs and redraws.
     */
    private void addSource(String name, String url) {
        List<Source> l = store.sources(type);
        l.add(new Source(UUID.randomUUID().toString(), name, url, type));
        store.saveSources(type, l);
        srcName.setText("");
        srcUrl.setText("");
        showSources();
    }

    /** Seçili türün kaynak listesi: aç/kapa ve sil. */
    private void showSources() {
        srcList.removeAllViews();
        List<Source> l = store.sources(type);
        // Every row's listeners capture this same list l. A toggle or delete edits it in place and
        // saves the whole list again.
        for (Source s : l) {
            View row = getLayoutInflater().inflate(R.layout.item_source, srcList, false);
            ((TextView) row.findViewById(R.id.srcText)).setText(s.name + "\n" + s.url);
            CheckBox on = row.findViewById(R.id.srcOn);
            on.setChecked(s.enabled);
            on.setOnCheckedChangeListener((b, c) -> { s.enabled = c; store.saveSources(type, l); });
            row.findViewById(R.id.srcDel).setOnClickListener(v -> {
                l.remove(s);
                store.saveSources(type, l);
                // Redrawn so the deleted row disappears and the empty placeholder can appear.
                showSources();
            });
            srcList.addView(row);
        }
        // A lone text view stands in when the selected type has no sources.
        if (l.isEmpty()) {
            TextView tv = new TextView(requireContext());
            tv.setText("Bu tür için kaynak yok.");
            srcList.addView(tv);
        }
    }

    private void showPin() { pinState.setText(store.pin() != null ? "Ebeveyn kilidi: açık" : "Ebeveyn kilidi: kapalı"); }
}
