// Stand-in for the Paper 26.3 server API, which no registry serves.
package io.papermc.paper.network;

import io.netty.channel.Channel;

public interface ChannelInitializeListener {

    void afterInitChannel(Channel channel);
}
