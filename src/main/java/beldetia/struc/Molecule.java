package beldetia.struc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A molecule: atoms, the bonds between them, S-groups and properties. */
public class Molecule {

    /**
     * Atoms are map keys by identity, as MolAtom keeps Object's equals and hashCode.
     */
    private final List<MolAtom> atoms = new ArrayList<>();
    private final List<MolAtom[]> bonds = new ArrayList<>();
    private final List<String> sgroupTypes = new ArrayList<>();
    private final Map<String, String> properties = new HashMap<>();

    /** Adds an atom. */
    public void add(MolAtom atom) {
        atoms.add(atom);
    }

    /** Adds a bond between two of its atoms. */
    public void addBond(MolAtom a, MolAtom b) {
        // Both atoms must already be in this molecule: getFragments looks up the first atom's
        // fragment for every bond.
        bonds.add(new MolAtom[] {a, b});
    }

    /** Adds an S-group of a type, such as "SRU" for a structural repeating unit. */
    public void addSgroup(String type) {
        sgroupTypes.add(type);
    }

    /** Returns the atoms. */
    public List<MolAtom> getAtoms() {
        // This is the live list, so changes made through it change the molecule.
        return atoms;
    }

    /** Returns the types of the S-groups. */
    public List<String> getSgroupTypes() {
        return sgroupTypes;
    }

    /** Returns the fragments, the connected parts, in the order of their first atoms. */
    public Molecule[] getFragments() {
        Map<MolAtom, Molecule> owner = new HashMap<>();
        List<Molecule> fragments = new ArrayList<>();
        for (MolAtom start : atoms) {
            if (!owner.containsKey(start)) {
                Molecule fragment = new Molecule();
                fragments.add(fragment);
                owner.put(start, fragment);
                fragment.add(start);
                // a breadth-first search: the fragment's atoms grow while they are read
                for (int i = 0; i < fragment.atoms.size(); i++) {
                    MolAtom atom = fragment.atoms.get(i);
                    for (MolAtom[] bond : bonds) {
                        MolAtom other = bond[0] == atom ? bond[1] : bond[1] == atom ? bond[0] : null;
                        // putIfAbsent returns null only for an unvisited atom, so each atom joins
                        // exactly one fragment, once.
                        if (other != null && owner.putIfAbsent(other, fragment) == null) {
                            fragment.add(other);
                        }
                    }
                }
            }
        }
        // Both ends lie in the same fragment, so the first atom's owner gets the bond. Fragments
        // share this molecule's atom objects but get no S-groups or properties.
        bonds.forEach(bond -> owner.get(bond[0]).bonds.add(bond));
        return fragments.toArray(new Molecule[0]);
    }

    /** Tells whether the molecule holds an atom of this atomic number. */
    public boolean hasAtom(int atno) {
        return atoms.stream().anyMatch(a -> a.getAtno() == atno);
    }

    /** Tells whether the molecule holds a query atom. */
    public boolean isQuery() {
        return hasAtom(MolAtom.ANY);
    }

    /** Tells whether this is a reaction. */
    public boolean isReaction() {
        return false;
    }

    /** Sets a property. */
    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    /** Returns a property, or null. */
    public String getProperty(String key) {
        return properties.get(key);
    }
}
