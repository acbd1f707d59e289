/*
 * Maps a failure to one of a fixed table of CustomError entries, each pairing a raw key with an
 * Italian user message and, for some entries, an HTTP status. The three checkError overloads look
 * up by HTTP status, by raw key text or by ServerError constant. Each returns the first entry that
 * matches in table order, and otherwise falls back to the Generic_Error entry.
 */
package com.torlazo.fmworldapp.Error;

import java.util.Objects;

public class ErrorManager {
    /**
     * Order matters: every lookup returns the first match, and the fallback scan looks for the
     * Generic_Error entry by its enum value, not by its position.
     */
    private static CustomError[] responseError = {
            new CustomError("Bad_Request", "Richiesta non valida", 400, ServerError.Bad_Request),
            new CustomError("Unauthorized", "Accesso negato", 401, ServerError.Unauthorized),
            new CustomError("Not_Found", "Oggetto non trovato", 404, ServerError.Not_Found),
            new CustomError("Method_Not_Allowed", "Metodo non consentito", 405, ServerError.Method_Not_Allowed),
            new CustomError("Generic_Error", "Errore Generico", ServerError.Generic_Error),
            new CustomError("invalid_grant", "Username o Password non corretti", ServerError.Invalid_Grant),
            new CustomError("No internet connection", "Nessuna connessione ad Internet", ServerError.No_internet_connection),
            new CustomError("End of input at character 0 of ", "Nessun dato trovato", ServerError.End_of_input),
            new CustomError("No route to host", "Errore di Rete", ServerError.No_route_to_host),
            new CustomError("Error code: 500", "Errore interno al server", 500, ServerError.Internal_server_error)
    };

    /**
     * Compares the code to each entry's status_code, so 404 returns the "Oggetto non trovato"
     * entry, and a code that no entry carries returns the generic one.
     */
    public static CustomError checkError(int status_code){
        for(CustomError ce : responseError){
            if(ce.status_code == status_code){
                return ce;
            }
        }
        CustomError ret = null;
        // Fallback scan. It yields null only if the table had no Generic_Error entry, and this
        // table has one.
        for(CustomError ce : responseError){
            if(ce.serverError == ServerError.Generic_Error){
                ret = ce;
                break;
            }
        }
        return ret;
    }

    /**
     * Matches are exact and case-sensitive through Objects.equals, so "No route to host" finds the
     * network entry, while null or "Invalid_Grant" falls back to Generic_Error.
     */
    public static CustomError checkError(String key){
        for(CustomError ce : responseError){
            if(Objects.equals(ce.key, key)){
                return ce;
            }
        }
        CustomError ret = null;
        for(CustomError ce : responseError){
            if(ce.serverError == ServerError.Generic_Error){
                ret = ce;
                break;
            }
        }
        return ret;
    }

    /**
     * Unlike the other two overloads this one is an instance method, so it needs an ErrorManager
     * object even though the table it reads is static.
     */
    public CustomError checkError(ServerError error){
        for(CustomError ce : responseError){
            if(ce.getServerError() == error){
                return ce;
            }
        }
        CustomError ret = null;
        for(CustomError ce : responseError){
            if(ce.serverError == ServerError.Generic_Error){
                ret = ce;
                break;
            }
        }
        return ret;
    }
}
