/*
 * Six static String fields hold one product's details process-wide, written through instance
 * setters, so every instance writes the same fields and the last call wins. Setter names differ
 * from the fields they fill: setProductPcitureUrl fills ProductPictureUrl, setProductCapacity
 * fills ProductCanshu and setProductUseareas fills ProductResource; ProductIntroduction has no
 * setter and is set only by direct assignment. The nested Proditem keeps per-item values in its
 * own instance fields instead.
 */
package com.app.elralio.copter.bean;

public class ProdDetail {

    public static String ProductID;
    public static String ProductModel;
    public static String ProductIntroduction;
    public static String ProductPictureUrl;
    public static String ProductResource;
    public static String ProductCanshu;
    public void setProductID(String productID) {
        ProductID = productID;
    }
    public void setProductModel(String productModel) {
        ProductModel = productModel;
    }
    public void setProductPcitureUrl(String productImageURL) {
        ProductPictureUrl = productImageURL;
    }
    public void setProductCapacity(String productCanshu) {
        ProductCanshu = productCanshu;
    }

    public void setProductUseareas(String productResource) {
        ProductResource =productResource;
    }

    /**
     * An inner, non-static class, so creating one needs an enclosing ProdDetail instance. Its
     * fields have the same names as the outer statics, so inside it ProductID and the like refer
     * to the item's own fields. ProductHot has no setter, and toString prints all seven fields,
     * with unset ones shown as null.
     */
    public class Proditem {
        public String ProductID;
        public String ProductModelID;
        public String ProductModel;
        public String ProductCapacity;
        public String ProductUseareas;
        public String ProductPictureUrl;
        public String ProductHot;

        public void setProductID(String productID) {
            ProductID = productID;
        }

        public void setProductModelID(String productModelID) {
            ProductModelID = productModelID;
        }

        public void setProductModel(String productModel) {
            ProductModel = productModel;
        }

        public void setProductCapacity(String productCapacity) {
            ProductCapacity = productCapacity;
        }

        public void setProductUseareas(String productUseareas) {
            ProductUseareas = productUseareas;
        }

        public void setProductPcitureUrl(String productImageURL) {
            ProductPictureUrl = productImageURL;
        }

        @Override
        public String toString() {
            return "Proditem{" +
                    "ProductID='" + ProductID + '\'' +
                    ", ProductModelID='" + ProductModelID + '\'' +
                    ", ProductModel='" + ProductModel + '\'' +
                    ", ProductCapacity='" + ProductCapacity + '\'' +
                    ", ProductUseareas='" + ProductUseareas + '\'' +
                    ", ProductPictureUrl='" + ProductPictureUrl + '\'' +
                    ", ProductHot='" + ProductHot + '\'' +
                    '}';
        }
    }
}
