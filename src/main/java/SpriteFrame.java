final class SpriteFrame extends MapScreen {
    public short left, top, right, bottom;
    public short offsetX3, offsetY3;
    public short frameCount;
    public int duration;
    public short anchorX, anchorY;
    public boolean visible;

    SpriteFrame(short left, short top, short right, short bottom,
            short offsetX3, short offsetY3, short frameCount, int duration)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.offsetX3 = offsetX3;
        this.offsetY3 = offsetY3;
        this.frameCount = frameCount;
        this.duration = duration;
    }
}
