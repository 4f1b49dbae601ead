/*
 * Plays one frame sequence of a Sprite. play() selects a frame and arms an end-of-frame event,
 * advance() moves the tick forward by one on each call and fires that event through notifyFrame,
 * and draw() paints the current frame and tick at an offset. A child made by createChild shares
 * the sprite and registry with its parent and draws the parent's frame and tick, while its own
 * advance() does nothing. The scene methods create the optional ResourceMap registry lazily from
 * the sprite, and draw() hands it to the sprite as the callback. setBundle must come before draw,
 * play, advance and the bounds methods, because they dereference the sprite.
 */
package com.tordetix.cache;

import com.tordetix.cache2.SceneManager;
import com.tordetix.cache2.ScriptVm;
import com.tordetix.sprite.PackFile;
import com.tordetix.sprite.ResourceMap;
import com.tordetix.sprite.Sprite;
import com.tordetix.motion.Widget;
import com.tordetix.util.IdCounter;

import javax.ui.Graphics;

public class AnimationPlayer
{
    protected String name;
    /**
     * Ticks elapsed within the current frame. It is compared against getWidth(frameIndex), which
     * serves as the frame's length in ticks, and play() resets it to 0.
     */
    public int tick;
    protected int frameIndex;
    protected int anchor;
    /**
     * Starts at 1; this class only stores it and returns it.
     */
    protected int paintPass;
    protected boolean playing;
    protected boolean finished;
    /**
     * Event fired through notifyFrame. A positive value also arms the one-time finish event in
     * advance() and is required by isHolding.
     */
    protected int eventId;
    protected FrameListener listener;
    protected Object listenerData;
    protected int loopMode;
    protected int layer;
    protected int id;
    /**
     * Non-null only for players made by createChild. Such a player draws its parent's frame and
     * tick, and its own advance() does nothing.
     */
    public AnimationPlayer parent;
    protected boolean flipped;
    /**
     * When set, notifyFrame sends events to the queue's script handle instead of to the listener.
     */
    public SceneManager queue;
    /**
     * Number of ticks before the frame's end at which the event fires early; 0 turns the early
     * event off.
     */
    protected int stopAt;
    /**
     * Used together with stopAt: false fires once, exactly when stopAt ticks remain; true fires on
     * every tick from that point on.
     */
    protected boolean holdLast;
    protected int endOffset;
    public int offsetX, offsetY;
    /**
     * Shared by all players, so every instance, copies included, gets its own id from one counter.
     */
    protected static IdCounter ids = new IdCounter();
    private Sprite bundle;
    protected ResourceMap registry;
    /**
     * Reused by getBox, so each call overwrites the array returned by the previous call.
     */
    private int[] cachedBox = new int[4];

    public AnimationPlayer(String n)
    {
        name = n;
        parent = null;
        anchor = 192;
        paintPass = 1;
        id = ids.next();
    }

    /**
     * Carries over only the name, tick, frame, sprite and registry, and shares the sprite and
     * registry objects. The copy gets a new id, the default anchor and paint pass, is not playing,
     * has zero offsets and no listener or event.
     */
    public AnimationPlayer copy()
    {
        AnimationPlayer entity = new AnimationPlayer(name);
        entity.tick = tick;
        entity.frameIndex = frameIndex;
        entity.bundle = bundle;
        entity.registry = registry;
        return entity;
    }

    public PackFile removeScene(String key)
    {
        // Returns null when no scene has been bound yet.
        return registry == null ? null : registry.unbind(key);
    }

    public PackFile loadScene(String key, int priority, Widget owner)
    {
        // Built from the sprite that is current at this moment; a later setBundle does not rebuild
        // it.
        if (registry == null)
            registry = new ResourceMap(bundle);
        return registry.bindHandler(key, priority, owner);
    }

    public PackFile addScene(String key, PackFile pack)
    {
        if (registry == null)
            registry = new ResourceMap(bundle);
        return registry.bindFile(key, pack);
    }

    public void setFlipped(boolean mode)
    {
        flipped = mode;
    }

    /**
     * Disposes the registry and drops it, so the next scene call builds a fresh one. It then
     * removes the listener from the cache entry named after the sprite without forcing a release.
     */
    public synchronized void detach(ResourceListener listener)
    {
        if (registry != null)
        {
            registry.dispose(listener);
            registry = null;
        }
        ResourceCache.removeListener(listener, bundle.name, false);
    }

    public void setBundle(Sprite entity)
    {
        bundle = entity;
    }

    public void draw(Graphics g)
    {
        draw(g, 0, 0);
    }

    public void draw(Graphics g, int x, int y)
    {
        if (playing)
        {
            // Copies and children share one Sprite, so flip and callback are set again before
            // every draw.
            bundle.setFlipped(flipped);
            bundle.setCallback(registry);
            // A child player mirrors the frame and tick of its parent
            if (parent == null)
                bundle.drawPart(g, frameIndex, tick, x + offsetX, y + offsetY);
            else
                bundle.drawPart(g, parent.frameIndex, parent.tick, x + offsetX, y + offsetY);
        }
    }

    public void setAnchor(int a)
    {
        anchor = a;
    }

    public void setOffset(int x, int y)
    {
        offsetX = x;
        offsetY = y;
    }

    public void play(int frame, int loop, int eventId, FrameListener listener, Object data)
    {
        play(frame, loop, eventId, listener, data, 0);
    }

    /**
     * Out-of-range frames wrap: with 5 entries, -1 becomes 4 and 5 becomes 0. The tick resets only
     * when the frame changes or eventId is non-negative.
     */
    public void play(int frame, int loop, int eventId, FrameListener listener, Object data, int offset)
    {
        // Only one wrap step is applied: with 5 entries, a frame of 12 becomes 0, not 2, and -3
        // becomes 4.
        if (frame != frameIndex || eventId >= 0)
        {
            if (frame < 0)
                frame = bundle.getFrameCount() - 1;
            else if (frame >= bundle.getFrameCount())
                frame = 0;
            frameIndex = frame;
            tick = 0;
        }
        // Every call re-arms the finish event and replaces the listener and data, even when the
        // frame and tick are kept.
        finished = false;
        stopAt = offset;
        loopMode = loop;
        this.eventId = eventId;
        this.listener = listener;
        listenerData = data;
    }

    /**
     * With a queue, the listener is not called; the call goes to the script VM, and only when
     * eventId is positive.
     */
    public void notifyFrame(int eventId, FrameListener listener, Object data)
    {
        if (queue == null)
            listener.onFrame(eventId, id, data);
        else if (eventId > 0)
        {
            // The script call gets two arguments: this player's id and the handle that
            // ScriptVm.storeObject returns for data.
            int[] data2 = new int[2];
            data2[0] = id;
            data2[1] = ScriptVm.storeObject(data);
            queue.handle.runCall(eventId, data2);
        }
    }

    /**
     * Fills out with the bounds of the given frame, or of the current frame when frame is
     * negative, then mirrors x when flipped and adds the offset. For example, x 10 with width 20
     * becomes -30 when flipped, and -25 after an offsetX of 5.
     */
    public int[] transformBox(int[] out, int frame)
    {
        if (frame < 0)
            bundle.fillBounds(out, frameIndex);
        else
            bundle.fillBounds(out, frame);
        if (flipped)
        {
            out[0] = -(out[0] + out[2]);
        }
        out[0] += offsetX;
        out[1] += offsetY;
        return out;
    }

    public AnimationPlayer createChild()
    {
        AnimationPlayer child = copy();
        child.parent = this;
        return child;
    }

    public String getMappedName(String key)
    {
        return registry == null ? null : registry.findName(key);
    }

    public void setPlaying(boolean state)
    {
        playing = state;
    }

    public void setPaintPass(int s)
    {
        paintPass = s;
    }

    public String getName()
    {
        return name;
    }

    public void setLayer(int index)
    {
        layer = index;
    }

    public void setHoldLast(boolean state)
    {
        holdLast = state;
    }

    public boolean containsScene(String key)
    {
        return registry == null ? false : registry.contains(key);
    }

    public int getId()
    {
        return id;
    }

    public void setLoopMode(int m)
    {
        loopMode = m;
    }

    public int getAnchor()
    {
        return anchor;
    }

    public void setEndOffset(int d)
    {
        endOffset = d;
    }

    public int getPaintPass()
    {
        return paintPass;
    }

    public void setFrame(int index)
    {
        frameIndex = index;
    }

    public int getLayer()
    {
        return layer;
    }

    /**
     * Example with a frame length of 10 and stopAt 3: the event fires at tick 7. With holdLast it
     * fires at every tick from 7 on, and the end-of-frame branch is not reached while an early
     * branch matches.
     */
    public void advance()
    {
        if (parent == null)
            if (playing)
            {
                ++tick;
                if (stopAt > 0 && !holdLast && bundle.getWidth(frameIndex) - tick == stopAt)
                    notifyFrame(eventId, listener, listenerData);
                else if (stopAt > 0 && holdLast && bundle.getWidth(frameIndex) - tick <= stopAt)
                    notifyFrame(eventId, listener, listenerData);
                else if (tick >= bundle.getWidth(frameIndex))
                {
                    // 0 loops, 1 and 2 stay on the last tick
                    switch (loopMode)
                    {
                    case 0:
                        tick = 0;
                        break;

                    case 1:
                    case 2:
                        --tick;
                        break;
                    }
                    // The end event fires once per play(), and only for a positive eventId;
                    // finished stays true until play() is called again.
                    if (eventId > 0 && !finished)
                    {
                        finished = true;
                        notifyFrame(eventId, listener, listenerData);
                    }
                    else
                        finished = true;
                }
            }
    }

    /**
     * True on the last tick minus endOffset; a length of 10 with endOffset 2 gives tick 7.
     */
    public boolean isAtEnd()
    {
        return tick == bundle.getWidth(frameIndex) - 1 - endOffset;
    }

    public int getEntryCount()
    {
        return bundle.getFrameCount();
    }

    public boolean isHolding()
    {
        // True while a clamping loop mode is still waiting to fire its positive event.
        return loopMode != 0 && eventId > 0 && !finished && playing;
    }

    public boolean isFlipped()
    {
        return flipped;
    }

    public int getFrame()
    {
        return frameIndex;
    }

    public boolean isPlaying()
    {
        return playing;
    }

    public int[] getBox()
    {
        // The bounds are copied first, so flipping and offsetting never change the sprite's own
        // array.
        System.arraycopy(bundle.getBounds(frameIndex), 0, cachedBox, 0, 4);
        if (flipped)
        {
            cachedBox[0] = -(cachedBox[0] + cachedBox[2]);
        }
        cachedBox[0] += offsetX;
        cachedBox[1] += offsetY;
        return cachedBox;
    }

    public Sprite getBundle()
    {
        return bundle;
    }

    public ResourceMap getRegistry()
    {
        return registry;
    }

    /**
     * Returns the current frame's length in ticks, not the number of frames; getEntryCount gives
     * that.
     */
    public int getFrameCount()
    {
        return bundle.getWidth(frameIndex);
    }
}
