/*
 * Loads a script through the context's class loader as UTF-8 text, splits it into statements and
 * runs each one with execSQL in script order. If a statement fails, execSQL throws, and the
 * statements before it have already run.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Runs an SQL script read from the class path, one statement after the other. Statements end with ';' outside
 * quotes; a CREATE TRIGGER ends only with its "END;". "--" comments are dropped.
 */
public class SqlScriptRunner
{
    public static void runScript(Context context, SQLiteDatabase db, String resource) throws IOException
    {
        InputStream in = context.getClassLoader().getResourceAsStream(resource);
        if (in == null)
        {
            // FileNotFoundException is an IOException, so it fits this method's throws clause.
            throw new FileNotFoundException(resource);
        }
        String script;
        try
        {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        finally
        {
            // The stream is closed even when reading fails.
            in.close();
        }
        for (String statement : splitStatements(script))
        {
            db.execSQL(statement);
        }
    }

    private static List<String> splitStatements(String script)
    {
        List<String> statements = new ArrayList<String>();
        StringBuilder sql = new StringBuilder();
        // 0 means outside quotes. Otherwise it holds the opening quote, and only the same
        // character closes it, so a ';' or "--" inside a string is kept as text.
        char quote = 0;
        for (int i = 0; i < script.length(); i++)
        {
            char c = script.charAt(i);
            // The comment is skipped up to its newline. The newline itself is appended so that the
            // words on either side stay apart. A comment with no newline after it drops the rest
            // of the script.
            if (quote == 0 && script.startsWith("--", i))
            {
                i = script.indexOf('\n', i);
                if (i < 0)
                {
                    break;
                }
                c = '\n';
            }
            else if (quote != 0)
            {
                if (c == quote)
                {
                    quote = 0;
                }
            }
            else if (c == '\'' || c == '"')
            {
                quote = c;
            }
            else if (c == ';')
            {
                String statement = sql.toString().trim();
                String upper = statement.toUpperCase(Locale.ROOT);
                // The text gathered so far decides whether ';' ends it. For example, in "CREATE
                // TRIGGER t AFTER INSERT ON a BEGIN UPDATE b SET x=1;" the text does not end in
                // END, so the ';' is appended and scanning goes on until "...END;".
                if (!upper.matches("(?s)CREATE\\s+(TEMP\\s+|TEMPORARY\\s+)?TRIGGER\\b.*") || upper.matches("(?s).*\\bEND"))
                {
                    // Empty statements, as in ";;", are dropped.
                    if (statement.length() > 0)
                    {
                        statements.add(statement);
                    }
                    sql.setLength(0);
                    continue;
                }
            }
            sql.append(c);
        }
        // A last statement without a closing ';' still runs.
        if (sql.toString().trim().length() > 0)
        {
            statements.add(sql.toString().trim());
        }
        return statements;
    }
}
