// Stand-in: replaces the AR engine SDK's broadcaster profile (SenseArBroadcasterClient), which can't be had.
package com.sensetime.sensear;

/**
 * A broadcaster's profile; it only keeps the values it is given and when the broadcast started.
 */
public class SenseArBroadcasterClient extends SenseArClient {
    public String birthday;
    public String name;
    public String gender;
    public String area;
    public int followCount;
    public int fansCount;
    public int audienceCount;
    public int currentFansCount;
    public String type;
    public String telephone;
    public String email;
    public float latitude;
    public float longitude;
    public String postcode;
    public long broadcastStartTime;

    public void broadcastStart() {
        broadcastStartTime = System.currentTimeMillis();
    }
}
