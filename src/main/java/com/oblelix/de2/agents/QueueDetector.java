/*
 * Tracks service URLs in two sets, reachable and not yet reachable, and runs a background thread
 * that probes the unreachable ones through the driver adapter's checkRecivePort roughly every ten
 * seconds, moving each one that answers into the reachable set. Callers move URLs between the sets
 * with enableService and disableService, pick a random reachable URL with getServiceURL and test
 * one with checkService. Enable, disable, lookup and the snapshot taken in run all hold the shared
 * lock object.
 */
package com.oblelix.de2.agents;

import com.oblelix.de2.DEDriverAdapter;
import com.oblelix.monitor.BaseThread;

import java.util.HashSet;
import java.util.Random;

public class QueueDetector extends BaseThread {
    private Random rand = new Random(System.currentTimeMillis());

    private Object lock = new Object();

    private volatile boolean stopFlag = false;

    private HashSet<String> enableSet = new HashSet<String>();
    private HashSet<String> disableSet = new HashSet<String>();
    private DEDriverAdapter driAdapter  = null;
    public QueueDetector(ThreadGroup g, String name, DEDriverAdapter driAdapter) {
        super(g, name);
        setType(AgentConstant.AGENT_TYPE_DCT);
        this.driAdapter = driAdapter;
    }

    /**
     * Moving the URL rather than only adding it keeps each URL in at most one of the two sets.
     */
    public void enableService(String url) {
        synchronized (this.lock) {
            this.enableSet.add(url);
            this.disableSet.remove(url);
        }
    }

    public void disableService(String url) {
        synchronized (this.lock) {
            this.disableSet.add(url);
            this.enableSet.remove(url);
        }
    }

    /**
     * Copies the enabled set to an array on each call and picks an index uniformly at random;
     * returns null when no URL is enabled.
     */
    public String getServiceURL() {
        synchronized (this.lock) {
            if (this.enableSet.size() > 0) {
                return (String) this.enableSet.toArray()[this.rand
                        .nextInt(this.enableSet.size())];
            }
        }
        return null;
    }

    public boolean checkService(String url) {
        synchronized (this.lock) {
            // Null or blank URLs are rejected before the lookup, and a URL that is only in the
            // disabled set, or is unknown, also gives false.
            if ((url == null) || (url.trim().length() <= 0)) {
                return false;
            }
            if (this.enableSet.contains(url)) {
                return true;
            }
            return false;
        }
    }

    public String getDesc() {
        return "Service Detector";
    }

    public String getSummary() {
        return "Active:" + this.enableSet.size() + " Unknow:" + this.disableSet.size();
    }

    public void stopThread() {
        this.stopFlag = true;
    }

    public void run() {
        register();
        String[] urls = null;
        while (!this.stopFlag) {
            if (this.disableSet.size() > 0) {
                int i = 0;
                synchronized (this.lock) {
                    // Probing iterates this copy, so enableService can remove entries from
                    // disableSet during the loop without touching the set being iterated.
                    urls = this.disableSet.toArray(new String[0]);
                }

                for (i = 0; i < urls.length; i++) {
                    if( this.driAdapter.checkRecivePort(urls[i])){
                        enableService(urls[i]);
                    }
                }

            }

            // 100 sleeps of 100 ms give about a ten-second pause between probe rounds, with
            // stopFlag checked every 100 ms.
            int i = 100;
            while ((!this.stopFlag) && (i > 0)) {
                try {
                    i--;
                    Thread.sleep(100L);
                } catch (Throwable t) {
                }
            }
        }

        remove();
    }
}
