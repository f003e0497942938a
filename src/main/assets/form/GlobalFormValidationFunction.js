// Functions that the ValidationScript of a form field may call; the form editor writes this file
// into its page ahead of the field scripts. Each takes a field value from jsonData.
function isEmpty(value)
{
    return value === undefined || value === null || String(value).trim() === "";
}

function isNumber(value)
{
    return !isEmpty(value) && !isNaN(Number(value));
}
