/*
 * Keeps an in-memory model of sequence groups keyed by group id, each holding sequence items
 * identified by take id, and lets callers build, query and change it. Group fields arrive one at a
 * time through the update methods, which create a placeholder group the first time an id is seen.
 * Most other methods scan every group's items for a matching take id; getters return the first
 * match and updaters act on every match. Thumbnails are fetched on demand: getThumbnailThreadsafe
 * asks the device and waits on a per-take lock, and saveThumbnail stores the image and wakes
 * waiters on that same lock.
 */
package com.tallarix.xpression.rice.managers;

import com.tallarix.xpression.rice.device.XPressionDevice;
import com.tallarix.xpression.rice.model.OnePublishedField;
import com.tallarix.xpression.rice.model.PublishedObject;
import com.tallarix.xpression.rice.model.SequenceGroup;
import com.tallarix.xpression.rice.model.SequenceItem;
import com.tallarix.xpression.rice.utils.IO;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SequenceManager
{
    /**
     * Groups keyed by the id passed to the update methods; a plain HashMap, so iteration order is
     * not insertion order and nothing here guards concurrent writes to it.
     */
    private Map<Integer, SequenceGroup> sequence;
    /**
     * One lock object per take id with a pending thumbnail request; a ConcurrentHashMap so
     * computeIfAbsent gives every waiting thread the same object.
     */
    private Map<Integer, Object> syncMutexes;
    private XPressionDevice xd;
    /**
     * Shared placeholder returned when a requested thumbnail does not arrive before the wait times
     * out; built once in the constructor.
     */
    private BufferedImage noThumbImage = null;

    public SequenceManager(XPressionDevice xd)
    {
        this.sequence = new HashMap<Integer, SequenceGroup>();
        this.syncMutexes = new ConcurrentHashMap<Integer, Object>();
        this.xd = xd;
        // Black 400x200 canvas with white bold 24pt text drawn centred on it.
        this.noThumbImage = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = this.noThumbImage.createGraphics();
        graphics.setPaint(new Color(0, 0, 0));
        graphics.fillRect(0, 0, this.noThumbImage.getWidth(), this.noThumbImage.getHeight());
        Font displayFont = new Font("SansSerif",Font.BOLD, 24);
        graphics.setFont( displayFont );
        graphics.setPaint( new Color( 255, 255, 255) );
        String text = "No Thumbnail";
        FontMetrics metrics = graphics.getFontMetrics( displayFont );
        // x is half the leftover width; y puts the top of the text box at half the leftover height
        // and adds the ascent because drawString takes the baseline. For a string 150 wide with
        // height 28 and ascent 22: x = 125, y = 86 + 22 = 108.
        int x = ( 400 - metrics.stringWidth( text ) ) / 2;
        int y = ( 200 - metrics.getHeight() ) / 2 + metrics.getAscent();
        graphics.drawString( text, x, y );
    }

    /**
     * Dumps every group, its items, their published objects and each field through IO.List; a
     * group whose item collection is null prints a notice instead of items.
     */
    public void printSequence()
    {
        for( Integer key : this.sequence.keySet() )
        {
            IO.List("\n=====================================\ngroup " + key );
            IO.List("  name: " + this.sequence.get(key).getName() );
            IO.List("  description: " + this.sequence.get(key).getDescription() );
            IO.List("  items: ");
            if( this.sequence.get(key).getItems() != null )
            {
                for( SequenceItem si : this.sequence.get(key).getItems() )
                {
                    IO.List("  item: " + si.getTakeid() + "state: " + si.getState() + " name: " + si.getName() + " scene: " + si.getSceneName() );
                    Map<Integer,PublishedObject> pos = si.getPublishedObjects();
                    for( Integer poID : pos.keySet() )
                    {
                        PublishedObject po = pos.get(poID);
                        IO.List("   published object:" + po.getId() + " name: " + po.getName() );
                        for( OnePublishedField opf : po.getItems() )
                        {
                            IO.List("                    " + opf.getType() + "    " + opf.getXmlString() + "   " + opf.getValue().toString() );
                        }
                    }
                }
            }
            else
            {
                IO.List("  NO SEQUENCE ITEMS!");
            }
        }
    }

    /**
     * Builds a new list in map iteration order, but the groups in it are the live objects, so
     * changing them changes the manager's state.
     */
    public ArrayList<SequenceGroup> getSequence()
    {
        ArrayList<SequenceGroup> returnOut = new ArrayList<SequenceGroup>();
        for( Integer key : this.sequence.keySet() )
        {
            returnOut.add(this.sequence.get(key));
        }
        return returnOut;
    }

    /**
     * Each update method sets one field on an existing group, or creates a group with that field
     * and defaults for the rest (empty name and description, take id -1, empty item list), so
     * fields can arrive in any order.
     */
    public void updateSequenceName(int groupId, String textContent) {
        if( this.sequence.containsKey(groupId) )
        {
            SequenceGroup temp = this.sequence.get(groupId);
            temp.setName(textContent);
            this.sequence.replace(groupId, temp);
        }
        else
        {
            this.sequence.put(groupId, new SequenceGroup(textContent, -1, "", new ArrayList<SequenceItem>()));
        }
    }

    public void updateTakeID(int groupId, String textContent)
    {
        if( this.sequence.containsKey(groupId) )
        {
            SequenceGroup temp = this.sequence.get(groupId);
            // Integer.parseInt throws NumberFormatException on non-numeric text, leaving the group
            // unchanged or uncreated.
            temp.setTakeid(Integer.parseInt(textContent));
            this.sequence.replace(groupId, temp);
        }
        else
        {
            this.sequence.put(groupId, new SequenceGroup("", Integer.parseInt(textContent), "", new ArrayList<SequenceItem>()));
        }
    }

    public void updateDescription(int groupId, String textContent)
    {
        if( this.sequence.containsKey(groupId) )
        {
            SequenceGroup temp = this.sequence.get(groupId);
            temp.setDescription(textContent);
            this.sequence.replace(groupId, temp);
        }
        else
        {
            this.sequence.put(groupId, new SequenceGroup("", -1, textContent, new ArrayList<SequenceItem>()));
        }
    }

    /**
     * Hands the caller's collection to the group; later methods iterate and sometimes remove from
     * it.
     */
    public void updateSequenceItems(int groupId, Collection<SequenceItem> sequenceItems)
    {
        if( this.sequence.containsKey(groupId) )
        {
            SequenceGroup temp = this.sequence.get(groupId);
            temp.setItems(sequenceItems);
            this.sequence.replace(groupId, temp);
        }
        else
        {
            this.sequence.put(groupId, new SequenceGroup("", -1, "", sequenceItems));
        }
    }

    /**
     * Sets the image on every matching item in every group, then wakes all threads waiting on that
     * take's lock. A null image skips storing but still notifies, so a waiter wakes early and
     * finds no thumbnail.
     */
    public void saveThumbnail( int takeID, BufferedImage image )
    {
        if( image != null )
        {
            for( int groupKey : this.sequence.keySet() )
            {
                SequenceGroup sg = this.sequence.get(groupKey);
                Collection<SequenceItem> siList = sg.getItems();
                for( SequenceItem si : siList )
                {
                    if( si.getTakeid() == takeID )
                    {
                        si.setThumbnailImg( image );
                    }
                }
            }
        }
        // A lock exists only if getThumbnailThreadsafe has asked for this take; otherwise there is
        // no one to wake.
        Object mutex = this.syncMutexes.get(takeID);
        if( mutex != null )
        {
            synchronized( mutex )
            {
                mutex.notifyAll();
            }
        }
    }

    /**
     * Returns the first matching item's image, which may itself be null; also null when no item
     * has the take id.
     */
    public BufferedImage getThumbnail( int takeID )
    {
        for( int groupKey : this.sequence.keySet() )
        {
            SequenceGroup sg = this.sequence.get(groupKey);
            Collection<SequenceItem> siList = sg.getItems();
            for( SequenceItem si : siList )
            {
                if( si.getTakeid() == takeID )
                {
                    return si.getThumbnailImg();
                }
            }
        }
        return null;
    }

    /**
     * Returns a stored thumbnail at once; otherwise asks the device for one and waits up to five
     * seconds for saveThumbnail to deliver it, so that only one request per take is in flight.
     */
    public BufferedImage getThumbnailThreadsafe( int takeID )
    {
        BufferedImage thumbnail = getThumbnail(takeID);
        if( thumbnail != null )
        {
            return thumbnail;
        }
        else
        {
            // thumbnail not in current sequence, so request one
            // one lock per take, made atomically by the first thread that asks
            Object mutex = syncMutexes.computeIfAbsent( takeID, k -> new Object() );
            // block other threads from doing work
            synchronized( mutex )
            {
                // check again if other threads have added the thumbnail while waiting for lock
                thumbnail = getThumbnail(takeID);
                // When another thread already stored it, control falls through to the lock removal
                // and returns that thumbnail.
                if( thumbnail != null )
                {
                    // other thread has generated thumbnail
                }
                else
                {
                    try
                    {
                        // The request is sent while holding the lock; wait releases it so
                        // saveThumbnail's synchronized notifyAll can run. Because wait can also
                        // end on timeout or spuriously, the item is read again instead of assuming
                        // the image arrived.
                        xd.getSequenceThumbnail( takeID );
                        mutex.wait(5000); // 5 second timeout

                        thumbnail = getThumbnail(takeID);
                        if( thumbnail != null )
                        {
                            return thumbnail;
                        }
                        else
                        {
                            // Returns from inside the lock, so the lock removal below runs only on
                            // the other two paths.
                            return this.noThumbImage;
                        }
                    }
                    catch( InterruptedException e )
                    {
                        // Restores the interrupt flag; thumbnail stays null, so the code falls
                        // through to the blue image below.
                        Thread.currentThread().interrupt();
                    }
                }

            } // END synchronized( mutex )
        }
        // delete the no longer used mutex
        syncMutexes.remove( takeID );

        // Reached after an interrupt, where thumbnail is null; the plain blue 200x100 image tells
        // this path apart from the black "No Thumbnail" one.
        if( thumbnail == null )
        {
            // Thumbnail was null even after completed work unit...
            BufferedImage blueImage = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics1 = blueImage.createGraphics();
            graphics1.setPaint(new Color(0, 0, 255));
            graphics1.fillRect(0, 0, blueImage.getWidth(), blueImage.getHeight());
            return blueImage;
        }
        else
        {
            return thumbnail;
        }
    }

    /**
     * Items whose take id is in the list become "online"; all others get an empty state, so
     * anything missing from the list loses its earlier state.
     */
    public void updateSequenceStates(ArrayList<Integer> takeIDsOnline)
    {
        for( int groupKey : this.sequence.keySet() )
        {
            SequenceGroup sg = this.sequence.get(groupKey);
            Collection<SequenceItem> siList = sg.getItems();
            for( SequenceItem si : siList )
            {
                if( takeIDsOnline.contains(si.getTakeid()) )
                {
                    si.setState("online");
                }
                else // if not found
                {
                    si.setState("");
                }
            }
        }
    }

    /**
     * Rebuilds each group's list with the same items in the same order, setting the published
     * object on matching items; every group gets a fresh list even when nothing matched.
     */
    public void updateSequencePublishedFields( int takeID, String objectName, int objectId, ArrayList<OnePublishedField> items )
    {
        for( int groupKey : this.sequence.keySet() )
        {
            SequenceGroup sg = this.sequence.get(groupKey);
            ArrayList<SequenceItem> newList = new ArrayList<SequenceItem>();
            Collection<SequenceItem> old = sg.getItems();
            for( SequenceItem si : old )
            {
                if( si.getTakeid() == takeID )
                {
                    si.setPublishedObject(objectName, objectId, items);
                }
                newList.add(si);
            }
            sg.setItems(newList);
        }
    }

    /**
     * Returns the live map of the first matching item, or a new empty map when no item has the
     * take id.
     */
    public Map<Integer,PublishedObject> getPublishedObjectsForSequence( int takeID )
    {
        for( int groupKey : this.sequence.keySet() )
        {
            SequenceGroup sg = this.sequence.get(groupKey);
            Collection<SequenceItem> siList = sg.getItems();
            for( SequenceItem si : siList )
            {
                if( si.getTakeid() == takeID )
                {
                    return si.getPublishedObjects();
                }
            }
        }
        return new HashMap<Integer,PublishedObject>();
    }

    /**
     * Object names must match exactly but field types match ignoring case, so "TEXT" finds a field
     * of type "text". If the first matching item has no such field, later items with the same take
     * id are searched too; null when none match.
     */
    public Object getPublishedFieldValueForSequence( int takeID, String object, String type )
    {
        for( int groupKey : this.sequence.keySet() )
        {
            SequenceGroup sg = this.sequence.get(groupKey);
            Collection<SequenceItem> siList = sg.getItems();
            for( SequenceItem si : siList )
            {
                if( si.getTakeid() == takeID )
                {
                    Map<Integer,PublishedObject> publishedObjects = si.getPublishedObjects();
                    for( Integer opo : publishedObjects.keySet() )
                    {
                        PublishedObject oneObject = publishedObjects.get(opo);
                        if( oneObject.getName().equals(object) )
                        {
                            for( OnePublishedField opf : oneObject.getItems() )
                            {
                                if( opf.getType().toLowerCase().equals( type.toLowerCase() ) )
                                {
                                    return opf.getValue();
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same rebuild as updateSequencePublishedFields, setting the state on every matching item.
     */
    public void updateSequenceState(int takeid, String state)
    {
        for( int groupKey : this.sequence.keySet() )
        {
            SequenceGroup sg = this.sequence.get(groupKey);
            ArrayList<SequenceItem> newList = new ArrayList<SequenceItem>();
            Collection<SequenceItem> old = sg.getItems();
            for( SequenceItem si : old )
            {
                if( si.getTakeid() == takeid )
                {
                    si.setState(state);
                }
                newList.add(si);
            }
            sg.setItems(newList);
        }
    }

    /**
     * Returns "" for an unknown take id, the same value updateSequenceStates gives items that are
     * not online.
     */
    public String getStateForTakeID(int takeID)
    {
        for( int groupKey : this.sequence.keySet() )
        {
            SequenceGroup sg = this.sequence.get(groupKey);
            Collection<SequenceItem> siList = sg.getItems();
            for( SequenceItem si : siList )
            {
                if( si.getTakeid() == takeID )
                {
                    return si.getState();
                }
            }
        }
        return "";
    }

    /**
     * Only the last matching item in each group is removed, since toRemove is overwritten on each
     * match; removal waits until after the loop so the iteration is not disturbed.
     */
    public void deleteSequenceWithTakeID(int takeid)
    {
        for( int groupKey : this.sequence.keySet() )
        {
            SequenceGroup sg = this.sequence.get(groupKey);
            Collection<SequenceItem> siList = sg.getItems();
            SequenceItem toRemove = null;
            for( SequenceItem si : siList )
            {
                if( si.getTakeid() == takeid )
                {
                    toRemove = si;
                }
            }
            if( toRemove != null )
            {
                siList.remove(toRemove);
            }
            sg.setItems(siList);
        }
    }

    /**
     * Empties the groups only; syncMutexes and the placeholder image are left as they are.
     */
    public void clearSequences()
    {
        this.sequence.clear();
    }

    /**
     * Clears both thumbnail fields on matching items, so the next getThumbnailThreadsafe call asks
     * the device again.
     */
    public void clearThumbnailFor( int takeid )
    {
        for( int groupKey : this.sequence.keySet() )
        {
            SequenceGroup sg = this.sequence.get(groupKey);
            ArrayList<SequenceItem> newList = new ArrayList<SequenceItem>();
            Collection<SequenceItem> old = sg.getItems();
            for( SequenceItem si : old )
            {
                if( si.getTakeid() == takeid )
                {
                    si.setThumbnailImg(null);
                    si.setThumbnail(null);
                }
                newList.add(si);
            }
            sg.setItems(newList);
        }
    }

    /**
     * Checks group take ids as well as item take ids. Groups created through the update methods
     * start at take id -1, so itemExists(-1) is true while any such group keeps that default.
     */
    public boolean itemExists( int takeID )
    {
        for( int groupKey : this.sequence.keySet() )
        {
            SequenceGroup sg = this.sequence.get(groupKey);
            if( sg.getTakeid() == takeID )
            {
                return true;
            }
            Collection<SequenceItem> old = sg.getItems();
            for( SequenceItem si : old )
            {
                if( si.getTakeid() == takeID )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every matching item in every group is replaced by the same object, so one instance can end
     * up in several places.
     */
    public void replaceTakeIDWith( int takeID, SequenceItem replace )
    {
        for( int groupKey : this.sequence.keySet() )
        {
            SequenceGroup sg = this.sequence.get(groupKey);
            ArrayList<SequenceItem> newList = new ArrayList<SequenceItem>();
            Collection<SequenceItem> old = sg.getItems();
            for( SequenceItem si : old )
            {
                if( si.getTakeid() == takeID )
                {
                    newList.add(replace);
                }
                else
                {
                    newList.add(si);
                }
            }
            sg.setItems(newList);
        }
    }

    /**
     * Prints to System.out rather than IO.List: each group's id and take id, then its items' take
     * ids and names on one line.
     */
    public void printSequenceList()
    {
        for( int groupKey : this.sequence.keySet() )
        {
            SequenceGroup sg = this.sequence.get(groupKey);
            System.out.println( "group: " + sg.getId() + " " + sg.getTakeid() );
            StringBuffer takes = new StringBuffer();
            Collection<SequenceItem> siList = sg.getItems();
            for( SequenceItem si : siList )
            {
                takes.append( si.getTakeid() + " " + si.getName() + " " );
            }
            System.out.println( "  " + takes.toString() );
        }
    }

    /**
     * Prints object name, field type and value for every field of every item with the take id,
     * joined by "--".
     */
    public void printPublishedFieldForTake( int takeID )
    {
        for( int groupKey : this.sequence.keySet() )
        {
            SequenceGroup sg = this.sequence.get(groupKey);
            Collection<SequenceItem> siList = sg.getItems();
            for( SequenceItem si : siList )
            {
                if( si.getTakeid() == takeID )
                {
                    Map<Integer,PublishedObject> objects = si.getPublishedObjects();
                    for( Integer objNum : objects.keySet() )
                    {
                        PublishedObject po = objects.get(objNum);
                        Collection<OnePublishedField> fields = po.getItems();
                        for( OnePublishedField pf : fields )
                        {
                            System.out.println( po.getName() + "--" + pf.getType() + "--" + pf.getValue() );
                        }
                    }
                }
            }
        }
    }

    /**
     * Keys the result by each group's take id, not its map key, so groups sharing a take id (for
     * example several still at the default -1) collapse into one entry, the last in iteration
     * order winning.
     */
    public Map<Integer, String> getGroupIDs()
    {
        HashMap<Integer,String> retVals = new HashMap<Integer,String>();
        for( int groupKey : this.sequence.keySet() )
        {
            SequenceGroup sg = this.sequence.get(groupKey);
            retVals.put( sg.getTakeid(), sg.getName() );
        }
        return retVals;
    }
}
