/*
 * Saves edits to an existing catalog: registers the store operation, stores the excluded
 * extensions and hands the tree write to ModCatalogSaverBare. Success closes the catalog with
 * false and clears the operation; failure closes it with true and leaves the operation registered.
 */
package brabeto.bend.catalog;

import brabeto.Apt;
import brabeto.Simpleton;
import brabeto.bend.misc.BoatTree;
import brabeto.bend.misc.ModCatalogSaverBare;

public class ModCatalogSaver {
    
    private final Apt _mainf;
    private final BoatTree _tree;
    private final String _exc;

    public ModCatalogSaver(Apt mainf, BoatTree tree, String exc) {
        _mainf = mainf;
        _tree = tree;
        _exc = exc;
    }

    public boolean saveCatalog() throws Exception {
        if (_mainf.opCoordinator.registerOp(Simpleton.Op.STORE_CATALOG))
            return false;

        _mainf.sql.storeExcExtensions(_exc);

        ModCatalogSaverBare mcsb = new ModCatalogSaverBare(_mainf, _tree);

        if (mcsb.saveModifiedCatalog()) {
            _mainf.sql.closeCatalog(false);
            _mainf.opCoordinator.registerOp(Simpleton.Op.NOTHING);
            return true;
        }

        _mainf.sql.closeCatalog(true);
        return false;
    }
    
}
