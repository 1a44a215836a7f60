package net.talrolor.panic.button.interfaces;

import java.util.ArrayList;

import net.talrolor.panic.button.beanclass.CompaniesModel;

/**
 * Receives the security company list once it has been downloaded.
 */
public interface GetCompaniesList {

    void processList(ArrayList<String> list);

    void processCompaniesList(ArrayList<CompaniesModel> companiesModelArrayList);
}
