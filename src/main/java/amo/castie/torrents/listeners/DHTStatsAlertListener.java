/*
 * Adds up the nodes in every routing bucket of a DHT stats alert and passes that one total to the
 * subclass through stats.
 */
package amo.castie.torrents.listeners;

import com.frostwire.jlibtorrent.AlertListener;
import com.frostwire.jlibtorrent.DhtRoutingBucket;
import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.AlertType;
import com.frostwire.jlibtorrent.alerts.DhtStatsAlert;

import java.util.ArrayList;

public abstract class DHTStatsAlertListener implements AlertListener{
	/**
	 * Asks to receive only DHT stats alerts; the instanceof check in alert still guards the cast.
	 */
	@Override public int[] types() {
        return new int[] { AlertType.DHT_STATS.swig() };
    }

    @Override
    public void alert(Alert<?> a) {
        if (a instanceof DhtStatsAlert) {
            DhtStatsAlert dsa = (DhtStatsAlert) a;

            ArrayList<DhtRoutingBucket> dhtBuckets = dsa.routingTable();

            int dhtNodeCount = 0;

            // A null routing table counts as zero nodes, so stats is still called.
            if (dhtBuckets != null) {
                for (DhtRoutingBucket bucket : dhtBuckets) {
                    dhtNodeCount += bucket.numNodes();
                }
            }

            stats(dhtNodeCount);
        }
    }

    public abstract void stats(int dht);
}
