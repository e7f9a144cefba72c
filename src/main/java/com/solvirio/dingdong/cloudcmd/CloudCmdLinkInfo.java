/*
 * Plain holder pairing a SongEntity and index with position, width, scale, rotation and depth,
 * plus public channel, device and mode fields, and CloudCmdWrapper carries one. The no-argument
 * constructor leaves model null and keeps the defaults of channel -1 and mode 2.
 */
package com.solvirio.dingdong.cloudcmd;

import com.solvirio.dingdong.local.UdpEntity;
import com.solvirio.dingdong.model.SongEntity;

public final class CloudCmdLinkInfo {
	int depth;

	private float rotation;

	private float scale;

	int startX;

	int startY;

	private int width;

	public int channel = -1;

	public UdpEntity device;

	public int mode = 2;

	private SongEntity model;

	private int index;

	public CloudCmdLinkInfo() {
	}

	public CloudCmdLinkInfo(SongEntity sourceModel, int sourceIndex, int sourceStartX, int sourceStartY, int sourceWidth, float sourceScale, float sourceRotation, int sourceDepth) {
		this.model = sourceModel;
		this.index = sourceIndex;
		this.startX = sourceStartX;
		this.startY = sourceStartY;
		this.width = sourceWidth;
		this.scale = sourceScale;
		this.rotation = sourceRotation;
		this.depth = sourceDepth;
	}
}
