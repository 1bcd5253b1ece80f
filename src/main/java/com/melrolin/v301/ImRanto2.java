package com.melrolin.v301;

import java.util.ArrayList;
import java.util.List;

/**
 * The event script runtime. A handle names a script element (layer id, directory type 1) that holds
 * handlers: u8 event (0: any), varint length, then the command as a link carries it, chars as varints.
 */
public class ImRanto2 extends ImRanto
{
    private ImPlayer player;

    public boolean runEvent(ImPlayer player, int handle, int event)
    {
        this.player = player;
        int elem = handle + 7;
        ImList imlist = player.elementAt(elem);
        if(imlist == null || imlist.ints[9] != 1)
            return false;
        List<String> commands = new ArrayList<>();
        player.pushElement(elem);
        while(!player.atEnd()) {
            int on = player.readU8();
            String command = player.readString(player.readVar());
            if(on == 0 || on == event)
                commands.add(command);
        }
        player.popState();
        for(String command : commands)
            player.runCommand(command);
        return !commands.isEmpty();
    }

    // command 1 opens the file as a link does; the new file gets a runtime of its own
    public void doCommand(int command, Object obj, String s)
    {
        if(command == 1 && player != null) {
            player.rantoImpl = null;
            player.runCommand("/" + s);
        }
    }
}
