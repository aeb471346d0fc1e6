/*
 * Loads lists through Repo.items, whose callback fills the three fields and sets done while load
 * waits. Tests check M3U and JSON parsing with URLs resolved against the list URL, reuse of an
 * earlier list until a forced load, and how the insecure setting decides whether a self-signed
 * HTTPS server is accepted.
 */
package com.obrenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.List;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class RepoTest extends AppTest {
    private List<Item> list;
    private Exception err;
    private boolean done;

    private void load(String url, boolean force) throws InterruptedException {
        // done is reset first so until waits for this load's callback and not an earlier one; list
        // and err are overwritten each time, and a failed load leaves list null.
        done = false;
        Repo.items(app, url, Types.LIVE, force, (l, e) -> { list = l; err = e; done = true; });
        until(() -> done);
    }

    @Test public void parsesM3uAndJsonWithResolvedUrls() throws Exception {
        // Covers a relative URL and logo resolved against /dir/, a quoted tvg-name holding a comma
        // that does not split the title, and an empty display name that takes the tvg-name with
        // its group from #EXTGRP. It also covers a bare line with no #EXTINF, titled by its file
        // name without the query and grouped "Diğer".
        String m3u = "#EXTM3U\n#EXTINF:-1 tvg-id=\"t1\" tvg-name=\"A, B\" tvg-logo=\"img/a.png\" group-title=\"Haber\",Kanal 1\n"
                + "yayin/1.m3u8\n#EXTINF:-1 tvg-name=\"Adsız\",\n#EXTGRP:Spor\nhttp://127.0.0.1:1/2.ts\nduz.mp4?x=1\n";
        load(serve("/dir/list.m3u", m3u), false);
        assertEquals(3, list.size());
        Item a = list.get(0);
        assertEquals("Kanal 1", a.title);
        assertEquals("Haber", a.group);
        assertEquals("t1", a.tvgId);
        assertEquals(server.url("/dir/yayin/1.m3u8").toString(), a.url);
        assertEquals(server.url("/dir/img/a.png").toString(), a.logo);
        assertEquals("Adsız", list.get(1).title);
        assertEquals("Spor", list.get(1).group);
        assertEquals("http://127.0.0.1:1/2.ts", list.get(1).url);
        assertEquals("duz.mp4", list.get(2).title);
        assertEquals("Diğer", list.get(2).group);

        // name, link and category are read as title, url and group; the second object has no link,
        // so it is dropped and one item remains.
        load(serve("/j.json", "{\"ok\":1,\"items\":[{\"name\":\"Film\",\"link\":\"f.mp4\",\"category\":\"K\"},{\"title\":\"boş\"}]}"), false);
        assertEquals(1, list.size());
        assertEquals("Film", list.get(0).title);
        assertEquals("K", list.get(0).group);
        assertEquals(server.url("/f.mp4").toString(), list.get(0).url);
    }

    @Test public void keepsListsUntilForced() throws Exception {
        String url = serve("/l.m3u", m3u("G", 1, "g"));
        load(url, false);
        load(url, false);
        // The second unforced load reuses the earlier list, so the path is hit once; forcing
        // fetches again.
        assertEquals(1, hits("/l.m3u"));
        load(url, true);
        assertEquals(2, hits("/l.m3u"));
    }

    @Test public void insecureSettingDecidesSelfSignedHttps() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        // The server switches to a self-signed certificate, so the first load fails. A forced load
        // succeeds with insecure on, and fails again once it is turned off.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        String url = serve("/s.m3u", m3u("G", 1, "g"));
        load(url, false);
        assertNull(list);
        assertNotNull(err);
        store().setInsecure(true);
        load(url, true);
        assertEquals(1, list.size());
        store().setInsecure(false);
        load(url, true);
        assertNull(list);
    }
}
