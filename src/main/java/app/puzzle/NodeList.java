package app.puzzle;

import java.util.ArrayList;

public class NodeList extends ArrayList<Node> {

    // find node by name or return null
    public Node findByName(String name) {
        for(int i=0; i<size(); i++) {
            // super.get is used because get is overridden to search by id.
            Node n = super.get(i);
            if(n.name.equals(name)) {
                return n;
            }
        }
        return null;
    }

    // find node by node id or return null
    @Override
    public Node get(int idNode) {
        for(int i=0; i<size(); i++) {
            Node n = super.get(i);
            if(n.id == idNode) {
                return n;
            }
        }
        return null;
    }

}
