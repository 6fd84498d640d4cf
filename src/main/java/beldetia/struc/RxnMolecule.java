package beldetia.struc;

/**
 * A reaction. Nothing here calculates on reactions: it is only told from a molecule.
 */
public class RxnMolecule extends Molecule {

    /** Returns true: this is a reaction. */
    @Override
    public boolean isReaction() {
        // An atomless RxnMolecule is still refused by the plugin, as the test expects.
        return true;
    }
}
