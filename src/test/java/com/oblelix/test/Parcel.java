package com.oblelix.test;

import com.oblelix.de2.vo.VO;
import com.oblelix.de2.vo.VOAttachFile;

import java.util.LinkedList;

/** A VO only through its superclass VOAttachFile, with a file field declared by that base class, a nested Parcel and a list. */
public class Parcel extends VOAttachFile {
    /**
     * Typed as the base class, so any VOAttachFile can sit here, including another Parcel.
     */
    private VOAttachFile file;
    /**
     * Self-typed, so Parcels nest to any depth; null ends the chain.
     */
    private Parcel inner;
    private LinkedList<VO> items;

    public VOAttachFile getFile() { return file; }
    public void setFile(VOAttachFile file) { this.file = file; }
    public Parcel getInner() { return inner; }
    public void setInner(Parcel inner) { this.inner = inner; }
    public LinkedList<VO> getItems() { return items; }
    public void setItems(LinkedList<VO> items) { this.items = items; }
}
